-- Stand-in for the maker's servers: schema of a show's database (<abbr>_db.sqlite3).
-- Every table and column the app reads from the show database, plainest types, no rows.
-- Rows reference each other by the implicit rowid (set explicitly in data.sql) or by serverId.
-- Dates are epoch seconds, durations minutes. The user database (user.sqlite3) is not here.
-- Columns marked "design" are not read by the first commit: they are what the missing map
-- screens (GraphicMap, TileMap), alert and translation helpers need; their shape is this stand-in's.

-- Schedule
CREATE TABLE sessions (serverId TEXT, title TEXT, description TEXT, locationDescription TEXT, type TEXT, typeId INTEGER,
	exhibitorId TEXT, sponsorImageUrl TEXT, sponsorLinkURL TEXT, checkinEnabled INTEGER, questionsEnabled INTEGER, audienceResponseEnabled INTEGER);
CREATE TABLE schedules (serverId TEXT, sessionId INTEGER, parentServerId TEXT, date INTEGER, duration INTEGER, locationDescription TEXT,
	locationBoothId TEXT, exhibitorServerId TEXT, sponsorImageUrl TEXT, sponsorLinkURL TEXT, allowAddToSchedule INTEGER, unlisted INTEGER,
	rowColor INTEGER, sessionType TEXT);
CREATE TABLE sessionAttributes (sessionId INTEGER, name TEXT, value TEXT, visible INTEGER);
CREATE TABLE scheduleAttributes (scheduleId INTEGER, name TEXT, value TEXT, visible INTEGER);
CREATE TABLE tracks (serverId TEXT, title TEXT, trackType TEXT);
CREATE TABLE trackSessions (trackId INTEGER, sessionId INTEGER);
CREATE TABLE sessionHandouts (serverId TEXT, sessionId INTEGER, name TEXT, permalink TEXT, type TEXT, holdUntil INTEGER, removeAfter INTEGER);
CREATE TABLE sessionPapers (paperServerId TEXT, sessionServerId TEXT, sessionId INTEGER, posterNumber TEXT);

-- Speakers and people
CREATE TABLE speakers (serverId TEXT, name TEXT, sort_text TEXT, title TEXT, company TEXT, bio TEXT, picture TEXT, disclosures TEXT);
CREATE TABLE speakerTypes (speakerId INTEGER, type TEXT);
CREATE TABLE speakerAttributes (speakerId INTEGER, name TEXT, value TEXT, visible INTEGER);
CREATE TABLE scheduleSpeakers (scheduleId INTEGER, speakerId INTEGER, role TEXT);
CREATE TABLE people (serverId TEXT, attendee_id TEXT, name TEXT, sortText TEXT, photoUrl TEXT, hide INTEGER, title TEXT, company TEXT,
	bio TEXT, address1 TEXT, address2 TEXT, city TEXT, state TEXT, zip TEXT, country TEXT, email TEXT, phone TEXT,
	twitter TEXT, facebook TEXT, linkedin TEXT);
CREATE TABLE personAttributes (personId INTEGER, name TEXT, value TEXT, visible INTEGER);
CREATE TABLE peopleGroups (personId INTEGER, groupName TEXT);

-- Exhibitors and products
CREATE TABLE exhibitors (serverId TEXT, name TEXT, description TEXT, website TEXT, phone TEXT, logoURL TEXT, email TEXT, contactName TEXT,
	contactTitle TEXT, fax TEXT, meetingsApproved INTEGER, hideNameIfLogo INTEGER, address TEXT, city TEXT, state TEXT, zip TEXT, country TEXT);
-- visible 0: theme_settings, theme_block (JSON) and lead_survey_id (the survey for leads the exhibitor scans) are not shown.
CREATE TABLE exhibitorAttributes (exhibitorId INTEGER, name TEXT, value TEXT, visible INTEGER);
-- exhibitorId is the exhibitor's serverId here; serverId is the staff member's attendee id; meetingSlots a JSON array of
-- {"start_time","end_time"} strings that new Date(String) parses. name, title: design (the staff list).
CREATE TABLE exhibitorStaff (exhibitorId TEXT, serverId TEXT, name TEXT, title TEXT, meetingSlots TEXT);
CREATE TABLE exhibitorHandouts (exhibitorId INTEGER, serverId TEXT, name TEXT, permalink TEXT, type TEXT, holdUntil INTEGER, removeAfter INTEGER);
CREATE TABLE exhibitorVideos (exhibitorId INTEGER, serverId TEXT, name TEXT, permalink TEXT, duration INTEGER, thumbnail TEXT, size INTEGER, format TEXT);
CREATE TABLE categories (serverId TEXT, name TEXT, parentServerId TEXT, parentId INTEGER, exhibitorCount INTEGER);
CREATE TABLE exhibitorCategories (exhibitorId INTEGER, categoryId INTEGER);
CREATE TABLE products (serverId TEXT, name TEXT, description TEXT, image_url TEXT, exhibitorId INTEGER);
CREATE TABLE productCategories (productId INTEGER, level1 TEXT, level2 TEXT, level3 TEXT);
CREATE TABLE productVideos (productId INTEGER, title TEXT, caption TEXT, url TEXT, thumbnail TEXT);
CREATE TABLE productHandouts (productId INTEGER, title TEXT, description TEXT, url TEXT);
CREATE TABLE productPictures (productId INTEGER, title TEXT, caption TEXT, url TEXT, thumbnail TEXT, main INTEGER);

-- Maps. places.type 'static' (one image: imageUrl, width, height in pixels) or 'dynamic' (tiles: tileUrl with {z}/{x}/{y},
-- minZoom, maxZoom, centre latitude/longitude; a 'gps' place covers radius metres around it); those map columns, the booth
-- positions (x, y, width, height on a static map; latitude, longitude on a tiled one) and the walkways (routePoints.neighbors:
-- serverIds of the points joined to this one, space-separated) are design.
CREATE TABLE places (serverId TEXT, name TEXT, sortText TEXT, type TEXT, locationTechnology TEXT, contentType TEXT,
	imageUrl TEXT, width INTEGER, height INTEGER, tileUrl TEXT, minZoom INTEGER, maxZoom INTEGER, latitude REAL, longitude REAL, radius REAL);
CREATE TABLE booths (serverId TEXT, number TEXT, placeId INTEGER, fullCaption TEXT, requiredCaption TEXT,
	x INTEGER, y INTEGER, width INTEGER, height INTEGER, latitude REAL, longitude REAL);
CREATE TABLE boothExhibitors (boothId INTEGER, exhibitorId INTEGER);
CREATE TABLE boothSchedules (scheduleId INTEGER, boothId INTEGER);
CREATE TABLE routePoints (serverId TEXT, placeId INTEGER, latitude REAL, longitude REAL, neighbors TEXT);
CREATE TABLE localPlaces (serverId TEXT, name TEXT, type TEXT, subtype TEXT, description TEXT, website TEXT, address TEXT, phone TEXT,
	latitude REAL, longitude REAL);

-- Abstracts, books, documents
CREATE TABLE papers (serverId TEXT, name TEXT, sortText TEXT, body TEXT, bodyCRC32 TEXT, truncated INTEGER, datePublished INTEGER,
	fullPaper TEXT, fullPaperIsDownload INTEGER, authors TEXT, keywords TEXT, number TEXT, paperType TEXT, category TEXT,
	subcategory TEXT, embargoDate INTEGER, embargoType TEXT);
CREATE TABLE paperAuthors (paperId INTEGER, speakerId INTEGER);
CREATE TABLE books (serverId TEXT, name TEXT, sortText TEXT, description TEXT, type TEXT, imageUrl TEXT);
CREATE TABLE bookLinks (bookId INTEGER, name TEXT, url TEXT, price TEXT);
-- serverId is the in-app billing SKU; resourceName the file under files.example/<abbr>/premiumdocs/.
CREATE TABLE premiumDocuments (serverId TEXT, name TEXT, description TEXT, price TEXT, date INTEGER, pageCount INTEGER,
	thumbnailUrl TEXT, resourceName TEXT, webUrl TEXT);
CREATE TABLE documents (serverId TEXT, type TEXT, name TEXT, url TEXT, date INTEGER);

-- Alerts. beacons/beaconAlerts rows are encrypted JSON (see IBeaconManger, encrypt_beacons.py); conferenceAlerts.fromExhibitorId is
-- an exhibitors rowid; geofencedAlerts: centre, radius (m), active from startDate to endDate (s).
CREATE TABLE conferenceAlerts (serverId TEXT, status TEXT, description TEXT, date INTEGER, fromExhibitorId INTEGER);
CREATE TABLE geofencedAlerts (serverId TEXT, title TEXT, description TEXT, latitude REAL, longitude REAL, radius REAL,
	startDate INTEGER, endDate INTEGER);
CREATE TABLE beacons (serverId TEXT, encryptedAsJson TEXT, decryptKey TEXT);
CREATE TABLE beaconAlerts (serverId TEXT, beaconServerId TEXT, beaconGroupName TEXT, encryptedAsJson TEXT, decryptKey TEXT);

-- Ads (read through AdEngine), twitter, treasure hunt, dashboard, translations
CREATE TABLE ads (serverId TEXT, type TEXT, live INTEGER, vendor TEXT, bannerImageURL TEXT, landingPageURL TEXT, exhibitorId TEXT);
CREATE TABLE twitterPosts (tweetId TEXT, fromUser TEXT, fromUserProfileImageUrl TEXT, text TEXT, date INTEGER);
CREATE TABLE treasureHunts (serverId TEXT, name TEXT, template TEXT, pointsRequired INTEGER);
-- codeHash: lowercase SHA-1 hex as TreasureHunt.computeTreasureHuntSha1(hunt serverId, goal code) makes it.
CREATE TABLE treasureHuntGoals (treasureHuntId INTEGER, name TEXT, description TEXT, exhibitorId TEXT, link TEXT, points INTEGER, codeHash TEXT);
-- json: {"title","content":[{"type":"buttonGrid","content":[{"title","target","query","image"}]}]}; a button opens
-- <urlscheme>://<target>[?<query>].
CREATE TABLE screens (name TEXT, json TEXT);
-- design: a field of one object in another language (objectType speaker|session|exhibitor|place|product|localPlace).
CREATE TABLE translations (objectType TEXT, serverId TEXT, language TEXT, field TEXT, value TEXT);
