-- Stand-in for the maker's servers: MedExpo's show data (rows for schema.sql). Times are UTC epoch seconds:
-- day 1 = 2026-12-15, day 2 = 2026-12-16, day 3 = 2026-12-17. Files live under https://m.app-vendor.example/medexpo/.
-- beacons and beaconAlerts: beacons.json encrypted by encrypt_beacons.py. papers.bodyCRC32 is filled by the server.

INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled, questionsEnabled, audienceResponseEnabled) VALUES
(1, 'ses-101', 'Opening Keynote: The Future of Care', 'How connected devices change the ward.', 'Main Hall', 'Keynote', 1, NULL, NULL, NULL, 1, 0, 0),
(2, 'ses-102', 'Imaging Workshop', 'Hands-on point-of-care ultrasound.', 'Room A', 'Workshop', 2, NULL, NULL, NULL, 1, 0, 0),
(3, 'ses-103', 'Poster Session: Cardiology', 'Posters with their authors.', 'Poster Hall', 'Poster', 3, NULL, NULL, NULL, 0, 0, 0),
(4, 'ses-104', 'SonoView Live Demo', 'See the Pocket scanner at work.', 'Booth 101', 'Workshop', 2, 'exh-1', 'https://m.app-vendor.example/medexpo/images/banner.png', 'https://m.app-vendor.example/medexpo/', 0, 0, 0),
(5, 'ses-105', 'Evening Keynote: AI at the Bedside', 'Live poll and questions from the floor.', 'Main Hall', 'Keynote', 1, NULL, NULL, NULL, 1, 1, 1),
(6, 'ses-106', 'Closing Plenary', 'Summary of the week.', 'Main Hall', 'Keynote', 1, NULL, NULL, NULL, 1, 1, 1),
(7, 'ses-107', 'ECG Screening in Primary Care', 'Poster talk.', 'Poster Hall', 'Poster', 3, NULL, NULL, NULL, 0, 0, 0);

INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, unlisted, rowColor, sessionType) VALUES
(1, 'sch-201', 1, NULL, 1797325200, 60, 'Main Hall', NULL, NULL, NULL, NULL, 1, 0, -1, NULL),
(2, 'sch-202', 2, NULL, 1797332400, 90, 'Room A', NULL, NULL, NULL, NULL, 1, 0, -2559784, NULL),
(3, 'sch-203', 3, NULL, 1797415200, 120, 'Poster Hall', NULL, NULL, NULL, NULL, 1, 0, -1, NULL),
(4, 'sch-204', 4, NULL, 1797429600, 45, 'Booth 101', 'bth-101', 'exh-1', NULL, NULL, 1, 0, -1, NULL),
(5, 'sch-205', 5, NULL, 1797458400, 120, 'Main Hall', NULL, NULL, NULL, NULL, 1, 0, -1, NULL),
(6, 'sch-206', 6, NULL, 1797498000, 60, 'Main Hall', NULL, NULL, NULL, NULL, 1, 0, -1, NULL),
(7, 'sch-207', 2, NULL, 1797505200, 90, 'Room A', NULL, NULL, NULL, NULL, 1, 0, -2559784, NULL),
(8, 'sch-208', 7, 'sch-203', 1797417000, 15, 'Poster Hall', NULL, NULL, NULL, NULL, 0, 0, -1, NULL);

INSERT INTO sessionAttributes (sessionId, name, value, visible) VALUES
(1, 'LimeSurvey', '1', 0), (1, 'Level', 'All', 1), (2, 'CME Credits', '1.5', 1), (2, 'survey_id', 'srv-workshop', 0);
INSERT INTO scheduleAttributes (scheduleId, name, value, visible) VALUES
(1, 'buttons', '[{"label":"Live stream","icon":"","css_class":"stream","target":"https://m.app-vendor.example/medexpo/"}]', 0),
(6, 'ratable', 'false', 0);
INSERT INTO tracks (rowid, serverId, title, trackType) VALUES (1, 'trk-1', 'Cardiology', 'Track'), (2, 'trk-2', 'Imaging', 'Track'), (3, 'trk-3', 'Beginner', 'Level');
INSERT INTO trackSessions (trackId, sessionId) VALUES (1, 3), (1, 7), (2, 2), (2, 4), (3, 1), (3, 2);
INSERT INTO sessionHandouts (serverId, sessionId, name, permalink, type, holdUntil, removeAfter) VALUES
('hnd-1', 1, 'Keynote slides', 'https://m.app-vendor.example/medexpo/handouts/keynote.pdf', 'pdf', NULL, NULL),
('hnd-2', 2, 'Workshop intro', 'https://m.app-vendor.example/medexpo/handouts/intro.mp3', 'mp3', NULL, NULL),
('hnd-3', 6, 'Closing summary', 'https://m.app-vendor.example/medexpo/handouts/keynote.pdf', 'pdf', 1797498000, NULL),
('hnd-4', 5, 'Bedside AI slides', 'https://m.app-vendor.example/medexpo/handouts/bedside.pdf', 'pdf', NULL, NULL);

INSERT INTO speakers (rowid, serverId, name, sort_text, title, company, bio, picture, disclosures) VALUES
(1, 'spk-1', 'Dr. Alice Moreau', 'Moreau, Alice', 'Chief Medical Officer', 'St. Elm Hospital', 'Alice leads digital care at St. Elm.', 'https://m.app-vendor.example/medexpo/images/speaker.png', 'None'),
(2, 'spk-2', 'Prof. Ben Okafor', 'Okafor, Ben', 'Professor of Radiology', 'Northgate University', 'Ben teaches ultrasound.', NULL, 'Advisory board, SonoView Inc.'),
(3, 'spk-3', 'Dr. Chen Li', 'Li, Chen', 'Cardiologist', 'Harbor Clinic', 'Chen studies early ECG screening.', 'https://m.app-vendor.example/medexpo/images/speaker.png', NULL);
INSERT INTO speakerTypes (speakerId, type) VALUES (1, 'Keynote'), (2, 'Faculty'), (3, 'Faculty'), (3, 'author');
INSERT INTO speakerAttributes (speakerId, name, value, visible) VALUES (1, 'Website', 'https://m.app-vendor.example/medexpo/', 1);
INSERT INTO scheduleSpeakers (scheduleId, speakerId, role) VALUES (1, 1, 'Speaker'), (2, 2, 'Instructor'), (5, 1, 'Speaker'), (5, 3, 'Moderator'), (6, 2, 'Speaker'), (8, 3, 'Presenter');

INSERT INTO people (rowid, serverId, attendee_id, name, sortText, photoUrl, hide, title, company, bio, address1, address2, city, state, zip, country, email, phone, twitter, facebook, linkedin) VALUES
(1, 'per-1', 'att-1001', 'Dana Whitfield', 'Whitfield, Dana', 'https://m.app-vendor.example/medexpo/images/person.png', 0, 'Nurse Practitioner', 'St. Elm Hospital', 'Dana runs the cardiac ward.', '12 Elm Street', NULL, 'Boston', 'MA', '02118', 'USA', 'dana@example.com', '+1 555 0101', 'danaw', NULL, 'dana-whitfield'),
(2, 'per-2', 'att-1002', 'Erik Lund', 'Lund, Erik', NULL, 0, 'Biomedical Engineer', 'SonoView Inc.', 'Erik builds scanners.', NULL, NULL, 'Boston', 'MA', NULL, 'USA', 'erik@sonoview.example', '+1 555 0102', NULL, NULL, NULL),
(3, 'per-3', 'att-1003', 'Fatima Rahman', 'Rahman, Fatima', 'https://m.app-vendor.example/medexpo/images/person.png', 0, 'Hospital Administrator', 'Harbor Clinic', 'Fatima plans the new wing.', NULL, NULL, 'Portland', 'ME', NULL, 'USA', 'fatima@example.com', '+1 555 0103', NULL, NULL, NULL),
(4, 'per-4', 'att-1004', 'George Baker', 'Baker, George', NULL, 0, 'Sales Director', 'MediSupply Co.', 'George supplies clinics.', NULL, NULL, 'Chicago', 'IL', NULL, 'USA', 'george@medisupply.example', '+1 555 0104', 'gbaker', NULL, NULL),
(5, 'per-5', 'att-1005', 'Hannah Ito', 'Ito, Hannah', NULL, 1, 'Press', 'Health Weekly', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO personAttributes (personId, name, value, visible) VALUES (1, 'Interests', '["Cardiology","Imaging"]', 1);
INSERT INTO peopleGroups (personId, groupName) VALUES (1, 'Clinicians'), (3, 'Clinicians'), (2, 'Industry'), (4, 'Industry');

INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country) VALUES
(1, 'exh-1', 'SonoView Inc.', 'Handheld and cart ultrasound.', 'www.sonoview.example', '+1 555 0201', 'https://m.app-vendor.example/medexpo/images/logo.png', 'info@sonoview.example', 'Erik Lund', 'Biomedical Engineer', NULL, 1, 0, '1 Wave Street', 'Boston', 'MA', '02110', 'USA'),
(2, 'exh-2', 'MediSupply Co.', 'Gloves, gowns and ward supplies.', 'www.medisupply.example', '+1 555 0202', NULL, 'sales@medisupply.example', 'George Baker', 'Sales Director', '+1 555 0203', 1, 0, NULL, 'Chicago', 'IL', NULL, 'USA'),
(3, 'exh-3', 'CarePath Software', 'Scheduling for clinics.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL),
(4, 'exh-4', 'OrthoWalk', 'Walking aids and braces.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL);
INSERT INTO exhibitorAttributes (exhibitorId, name, value, visible) VALUES
(1, 'Booth', '101', 1), (1, 'Founded', '2009', 1),
(1, 'theme_settings', '{"headerColor":"#00695C"}', 0), (1, 'theme_block', '{"content":"<p>Live demo every hour at booth 101.</p>"}', 0),
(1, 'lead_survey_id', 'srv-lead-sonoview', 0);
INSERT INTO exhibitorStaff (exhibitorId, serverId, name, title, meetingSlots) VALUES
('exh-1', 'att-1002', 'Erik Lund', 'Biomedical Engineer', '[{"start_time":"2026/12/17 10:00:00 UTC","end_time":"2026/12/17 12:00:00 UTC"},{"start_time":"2026/12/17 14:00:00 UTC","end_time":"2026/12/17 16:00:00 UTC"}]'),
('exh-1', 'att-1006', 'Ines Park', 'Sales Engineer', '[{"start_time":"2026/12/16 15:00:00 UTC","end_time":"2026/12/16 16:00:00 UTC"},{"start_time":"2026/12/17 11:00:00 UTC","end_time":"2026/12/17 12:30:00 UTC"}]'),
('exh-2', 'att-1004', 'George Baker', 'Sales Director', '[{"start_time":"2026/12/17 09:00:00 UTC","end_time":"2026/12/17 11:00:00 UTC"}]');
INSERT INTO exhibitorHandouts (exhibitorId, serverId, name, permalink, type, holdUntil, removeAfter) VALUES
(1, 'ehd-1', 'SonoView brochure', 'https://m.app-vendor.example/medexpo/handouts/keynote.pdf', 'pdf', NULL, NULL);
INSERT INTO exhibitorVideos (exhibitorId, serverId, name, permalink, duration, thumbnail, size, format) VALUES
(1, 'vid-1', 'SonoView in 60 seconds', 'https://m.app-vendor.example/medexpo/videos/demo.mp4', 60, 'https://m.app-vendor.example/medexpo/images/product.png', 32, 'mp4');
INSERT INTO categories (rowid, serverId, name, parentServerId, parentId, exhibitorCount) VALUES
(1, 'cat-1', 'Imaging', NULL, 0, 1), (2, 'cat-2', 'Ultrasound', 'cat-1', 1, 1), (3, 'cat-3', 'Supplies', NULL, 0, 1),
(4, 'cat-4', 'Software', NULL, 0, 1), (5, 'cat-5', 'Furniture', NULL, 0, 0);
INSERT INTO exhibitorCategories (exhibitorId, categoryId) VALUES (1, 1), (1, 2), (2, 3), (3, 4);
INSERT INTO products (rowid, serverId, name, description, image_url, exhibitorId) VALUES
(1, 'prd-1', 'SonoView Pocket', 'Handheld ultrasound that pairs with a phone.', 'https://m.app-vendor.example/medexpo/images/product.png', 1),
(2, 'prd-2', 'SonoView Cart', 'Cart ultrasound with three probes.', 'https://m.app-vendor.example/medexpo/images/product.png', 1),
(3, 'prd-3', 'Sterile Glove Pack', 'Box of 100 nitrile gloves.', NULL, 2),
(4, 'prd-4', 'CarePath Scheduler', 'Clinic scheduling in the cloud.', NULL, 3);
INSERT INTO productCategories (productId, level1, level2, level3) VALUES
(1, 'Imaging', 'Ultrasound', 'Handheld'), (2, 'Imaging', 'Ultrasound', 'Cart'), (3, 'Supplies', 'Gloves', NULL), (4, 'Software', 'Scheduling', NULL);
INSERT INTO productVideos (productId, title, caption, url, thumbnail) VALUES
(1, 'Pocket demo', 'Two-minute tour', 'https://m.app-vendor.example/medexpo/videos/demo.mp4', 'https://m.app-vendor.example/medexpo/images/product.png');
INSERT INTO productHandouts (productId, title, description, url) VALUES
(1, 'Pocket datasheet', 'Specifications', 'https://m.app-vendor.example/medexpo/handouts/keynote.pdf');
INSERT INTO productPictures (productId, title, caption, url, thumbnail, main) VALUES
(1, 'Front', 'Front view', 'https://m.app-vendor.example/medexpo/images/product.png', 'https://m.app-vendor.example/medexpo/images/product.png', 1),
(1, 'Side', 'Side view', 'https://m.app-vendor.example/medexpo/images/product.png', 'https://m.app-vendor.example/medexpo/images/product.png', 0);

INSERT INTO places (rowid, serverId, name, sortText, type, locationTechnology, contentType, imageUrl, width, height, tileUrl, minZoom, maxZoom, latitude, longitude, radius) VALUES
(1, 'plc-hall', 'Exhibit Hall', 'A Exhibit Hall', 'static', NULL, 'exhibits', 'https://m.app-vendor.example/medexpo/images/hall.png', 400, 300, NULL, NULL, NULL, NULL, NULL, NULL),
(2, 'plc-outdoor', 'Outdoor Area', 'B Outdoor Area', 'dynamic', 'gps', NULL, NULL, NULL, NULL, 'http://m.app-vendor.example/medexpo/tiles/plc-outdoor/{z}/{x}/{y}.png', 17, 18, 42.3501, -71.0501, 150),
(3, 'plc-pavilion', 'Pavilion', 'C Pavilion', 'dynamic', 'gps', 'exhibits', NULL, NULL, NULL, 'http://m.app-vendor.example/medexpo/tiles/plc-outdoor/{z}/{x}/{y}.png', 17, 18, 42.3498, -71.0504, 25);
INSERT INTO booths (rowid, serverId, number, placeId, fullCaption, requiredCaption, x, y, width, height, latitude, longitude) VALUES
(1, 'bth-101', '101', 1, 'Hall A, Booth 101', '101', 40, 40, 80, 60, NULL, NULL),
(2, 'bth-102', '102', 1, 'Hall A, Booth 102', '102', 160, 40, 80, 60, NULL, NULL),
(3, 'bth-103', '103', 1, 'Hall A, Booth 103', '103', 280, 40, 80, 60, NULL, NULL),
(4, 'bth-f1', 'F1', 2, 'Outdoor, Stand F1', 'F1', NULL, NULL, NULL, NULL, 42.3504, -71.0506),
(5, 'bth-f2', 'F2', 2, 'Outdoor, Stand F2', 'F2', NULL, NULL, NULL, NULL, 42.3504, -71.0496),
(6, 'bth-f3', 'F3', 2, 'Outdoor, Stand F3', 'F3', NULL, NULL, NULL, NULL, 42.3498, -71.0496),
(7, 'bth-p1', 'P1', 3, 'Pavilion, Stand P1', 'P1', NULL, NULL, NULL, NULL, 42.3498, -71.0504);
INSERT INTO boothExhibitors (boothId, exhibitorId) VALUES (1, 1), (3, 3), (4, 2), (5, 3), (6, 1), (7, 1), (5, 4);
INSERT INTO boothSchedules (scheduleId, boothId) VALUES (4, 1);
INSERT INTO routePoints (serverId, placeId, latitude, longitude, neighbors) VALUES
('w1', 2, 42.3502, -71.0506, 'w2'), ('w2', 2, 42.3502, -71.0501, 'w3 w5'), ('w3', 2, 42.3502, -71.0496, 'w4'),
('w4', 2, 42.3500, -71.0496, NULL), ('w5', 2, 42.3499, -71.0501, NULL);
INSERT INTO localPlaces (serverId, name, type, subtype, description, website, address, phone, latitude, longitude) VALUES
('lp-1', 'Harbor Grill', 'Restaurants', 'Seafood', 'Fish by the water.', 'www.harborgrill.example', '3 Pier Road, Boston', '+1 555 0301', 42.3489, -71.0421),
('lp-2', 'Bean There', 'Restaurants', 'Cafe', 'Coffee and pastries.', NULL, '8 Summer Street, Boston', '+1 555 0302', 42.3521, -71.0552),
('lp-3', 'Harborview Hotel', 'Hotels', NULL, 'Two blocks from the venue.', 'www.harborview.example', '20 Seaport Blvd, Boston', '+1 555 0303', 42.3515, -71.0440),
('lp-4', 'City Pharmacy', 'Services', 'Pharmacy', 'Open until midnight.', NULL, '5 Congress Street, Boston', NULL, NULL, NULL);

INSERT INTO papers (rowid, serverId, name, sortText, body, truncated, datePublished, fullPaper, fullPaperIsDownload, authors, keywords, number, paperType, category, subcategory, embargoDate, embargoType) VALUES
(1, 'pap-1', 'Point-of-care ultrasound in rural clinics', 'Point-of-care ultrasound', 'Nurses in six rural clinics used handheld ultrasound...', 1, 1796083200, 'https://m.app-vendor.example/medexpo/handouts/keynote.pdf', 1, 'Li C, Okafor B', 'ultrasound; rural', 'A-01', 'oral', 'Imaging', 'Ultrasound', NULL, NULL),
(2, 'pap-2', 'Early ECG screening outcomes', 'Early ECG screening', 'Screening 2,400 adults found atrial fibrillation in 3% of them, half without symptoms.', 0, 1796083200, NULL, 0, 'Li C', 'ECG; screening', 'P-12', 'poster', 'Cardiology', 'Screening', NULL, NULL),
(3, 'pap-3', 'Robotic carts for ward logistics', 'Robotic carts', 'Two robotic carts took over night deliveries on four wards.', 0, 1796083200, NULL, 0, 'Okafor B', 'robotics; logistics', 'P-13', 'poster', 'Operations', NULL, 1797498000, 'body'),
(4, 'pap-4', 'Late-breaking trial results', 'Late-breaking', 'Results are released at the closing plenary.', 0, 1796083200, NULL, 0, 'Moreau A', 'trial', 'A-02', 'oral', 'Cardiology', 'Trials', 1797498000, 'all');
INSERT INTO paperAuthors (paperId, speakerId) VALUES (1, 3), (1, 2), (2, 3), (3, 2), (4, 1);
INSERT INTO sessionPapers (paperServerId, sessionServerId, sessionId, posterNumber) VALUES ('pap-2', 'ses-103', 3, 'P-12'), ('pap-3', 'ses-103', 3, 'P-13'), ('pap-1', 'ses-102', 2, NULL);
INSERT INTO books (rowid, serverId, name, sortText, description, type, imageUrl) VALUES
(1, 'bk-1', 'Handbook of Point-of-Care Ultrasound', 'Handbook', 'The field guide for clinicians.', 'Textbook', 'https://m.app-vendor.example/medexpo/images/book.png'),
(2, 'bk-2', 'Cardiology Pocket Guide', 'Cardiology', 'Quick reference for the ward.', 'Pocket Guide', NULL);
INSERT INTO bookLinks (bookId, name, url, price) VALUES
(1, 'Print edition', 'https://m.app-vendor.example/medexpo/', '$49.00'), (1, 'E-book', 'https://m.app-vendor.example/medexpo/', '$29.00'), (2, 'Print edition', 'https://m.app-vendor.example/medexpo/', '$19.00');
INSERT INTO premiumDocuments (serverId, name, description, price, date, pageCount, thumbnailUrl, resourceName, webUrl) VALUES
('com.talnora.medexpo.guide2027', 'Clinical Guide 2027', 'Guidelines digest of the year.', '$4.99', 1796083200, 1, 'https://m.app-vendor.example/medexpo/images/doc.png', 'guide2027.pdf', NULL),
('com.talnora.medexpo.floorplan', 'Floor Plan', 'Printable floor plan.', NULL, 1796083200, 1, 'https://m.app-vendor.example/medexpo/images/doc.png', 'floorplan.pdf', 'https://m.app-vendor.example/medexpo/'),
('com.talnora.medexpo.atlas', 'Cardiac Imaging Atlas', 'The complete reference atlas.', '$249.00', 1796083200, 320, 'https://m.app-vendor.example/medexpo/images/doc.png', 'atlas.pdf', 'https://m.app-vendor.example/medexpo/');
INSERT INTO documents (serverId, type, name, url, date) VALUES
('doc-1', 'document', 'Venue guide', 'https://m.app-vendor.example/medexpo/handouts/keynote.pdf', NULL),
('dly-1', 'daily', 'Show Daily, Day 1', 'https://m.app-vendor.example/medexpo/handouts/keynote.pdf', 1797325200),
('dly-2', 'daily', 'Show Daily, Day 2', 'https://m.app-vendor.example/medexpo/handouts/keynote.pdf', 1797411600);

INSERT INTO conferenceAlerts (serverId, status, description, date) VALUES
('alr-1', 'Welcome to MedExpo', 'Registration opens at 8:00 in the main lobby.', 1797238800),
('alr-2', 'Room change', 'The Imaging Workshop moves to Room A.', 1797328800),
('alr-3', 'Closing reception', 'Join us at the Main Hall at 18:00.', 1797501600);
INSERT INTO geofencedAlerts (serverId, title, description, latitude, longitude, radius, startDate, endDate) VALUES
('geo-1', 'Welcome to the Outdoor Area', 'Free coffee at the Food Court Stand.', 42.3501, -71.0501, 100, 1796083200, 1814313600);
INSERT INTO conferenceAlerts (serverId, status, description, date, fromExhibitorId) VALUES
('alr-4', 'Live demo at Booth 101', 'SonoView shows the Pocket scanner at 14:00.', 1797343200, 1);
INSERT INTO beacons (serverId, encryptedAsJson, decryptKey) VALUES
('bcn-1', 'JZPPmgphDN47tFzcp1ucpEHruO0LwJ/ERvgIF/C0i8kYiaMpbHvVNJ85oI14lLnpISJXsPYt/riwGB4BUaNw96/UrhH9HdechS6gtI7nM/LD0kkZuUjBITcXGz0Jo7GdHeTToVxL5V6lNnaP1xfj09WCZ2Tl1qdA61Igj9WvuSiUCRtoemMN2whwA+iYA2fKoyKy2nQfvG23lGghSsyvquy9ujayHC+LJHGIWFhXBTcw6MW3Tj3wvm+l+w4Riw2+3loD9JvvyyigPqk0x3XG6ozLva6rxc5S9xmfW7nTpT6wpBYFotiFxFEscoRZj2bhQdwGWueNO2FN/Bba7BX42HGSXKyTHtyHPmlA2vVujmwwOAogtNsqrh3Hbzlt63qVd8QMaep2yc4EsTNOBwzEezCO9x/zQcxIUrHVHlAse2Udrahm7OCk54vQKc2rkIk2MxfvegZJ6EpMke7E4a98m/CK1NXwgK4cWMN6JAQZq0SxVFRf7JenV/D6Z+UdJOAVC9pgzlHWv+Nh6DEB3cQcWpW94VZCMtWBGWNcwwdhLQE=', '07046fb6da3d24cf'),
('bcn-2', '2wp5syiyDdbBBXihAIrsT4htekn67/6PbNDdOtwrkvatGcs2ovtoL16Gtmp10IQ2Q63ooZToNxTwf9zAjNwH0qJLR+uOUnOMSnXYj6Iqpke7labmfkqf4om4bZjHYaSNaz9QzikSWNf9+/UdlTVcNdtG9NJpJIwec6VYb/yLJuc0jYMYHJaN9yALOebDks/6xnVORUXuQLoVLg5o1KyXcgjormlv7EclJcogm/vIntY1NwmT0k3ZuhT17fPQ52OFWUtXbTMX6tE6aeP/3tsiUJ5qDTsnBmkVRMfTcSYP0r6uHHboEhdFEl5ihmwXzxfmlH0vVrA4rnIM2zQXu7inwGRNoHRfhuxHDOumiToI49BrOBENcGpdfVuJ6dJ5IIXB7mb6zQsp9g4XrnXLvv+gg2ZgHdShHageoL3H/w6H1JV5AUY22hx+iBBCx4kFGvCmilOcbPSjVhz6wZu5qwGCT31sae+gmmNyBfJS/AcNMLhQo2YAfbg8NydvbQnoUZT6gnCawSRWjKnLn/H2xKaUoScI2mGDDEW2Rs5202bSTkBIsuqpHiYL6MooIdodVfSd', 'a8819b8247605873');
INSERT INTO beaconAlerts (serverId, beaconServerId, beaconGroupName, encryptedAsJson, decryptKey) VALUES
('bal-1', 'bcn-1', NULL, 'teDUq95B+cuco7+3IkC9XXXljPiQJf5jypwzyGFeZHEeSxVzMcNe0zrmqI0bEBRj5849+vexozRoebuS0rGyuKUWZJSnfaK7aHy4ISqwCauc0E0UQ5FJM7EbWxkU5EGHQRXkHBwDhMoYiUSsJIoFktIKjYm4sqvUruLucq1WHRb1vvpVFCcb6rQ9vzu9fhPfj4/Y2koZWUfTBPI/umKGyUIUOheQRliCB8W5j5opa7tiYaXo9zppGvbVUmLwP16aDbgUhXO/bxHUG7+5KPkC3++c7GBERhVljefrtIaMYawnd6fvR5n9icn8mQTZSe5bcZAMx7CyIU8lBd0q4UyBO4HQyyFjXmPeaZ7h3yFOb6Q=', '8247addbe35ea95a'),
('bal-2', 'bcn-2', NULL, '9otpiogKUj8MWZfPrhB+sKvkMHgM0DwH90m+GH3bLWF+/PtekyIRXWbfakRFM8XGlvZR7AIPQ7GOnYFbiEdqRTCPMJ1YHtVHiMu+bZDmC7x8wkIjBJ0dAg24OuRacHdniJrQ1jhOMbaUHj+d9kjLvw8L+mhbQujvfNytVM2vX6UE7x38OlVUD8mX4yIpJd2WX0wzQWh4fxpJXQNYs0b5Wm+g5etfJLE0CjvUOPh41RjlqFZbCsB5qZOLupuhh3i592QAcc6pOUkFELzfyJwf6a/swiQfM7i7pti3F1YaoPv+Ua13zF0Ph4Ll/1ZycvND', 'd4b2e6a887855a3e'),
('bal-3', NULL, 'main-hall', '+D+L1Gmies2FYwjc94tGnjGW5SSrkHuyGJooOr9Y1YSVGYZKAwDWCatnWfY1C7UAUGX4Q3U6aHTXeTMLwPma5uxjcMK6y8F58Pc6OsrrwKDjLaH+j89W6UPS3ehrmRzZeZJIO+41sRmtYvrCWyNO8s4yMymniP0mnKGkwTkMA3dYk3qA5m4BKBEbp4ntAnTTSJeZSk43c7ksK8XipC32twH1PSbn+Vp5KkC8ZYp7queSYub0piF6R3e/a6W2MGdc6lCAVduo3777lZwN8Crb8A==', 'f4db4b9e38d4bed7');

INSERT INTO ads (serverId, type, live, vendor, bannerImageURL, landingPageURL, exhibitorId) VALUES
('ad-1', 'coupon', 1, 'SonoView Inc.', 'https://m.app-vendor.example/medexpo/images/banner.png', NULL, 'exh-1'),
('ad-2', 'coupon', 1, 'MediSupply Co.', 'https://m.app-vendor.example/medexpo/images/banner.png', 'medexpo://exhibitor?exhibitor=exh-2', 'exh-2'),
('ad-3', 'coupon', 0, 'CarePath Software', 'https://m.app-vendor.example/medexpo/images/banner.png', NULL, 'exh-3'),
('ad-4', 'banner', 1, 'SonoView Inc.', 'https://m.app-vendor.example/medexpo/images/banner.png', NULL, 'exh-1');
INSERT INTO twitterPosts (tweetId, fromUser, fromUserProfileImageUrl, text, date) VALUES
('900001', 'medexpo', 'https://m.app-vendor.example/medexpo/images/person.png', 'Doors open at 8:00! #medexpo', 1797321600),
('900002', 'danaw', 'https://m.app-vendor.example/medexpo/images/person.png', 'Great ultrasound workshop today #medexpo', 1797339600);

INSERT INTO treasureHunts (rowid, serverId, name, template, pointsRequired) VALUES
(1, 'hunt-1', 'Expo Passport', '<!-- BEGIN: main --><html><head><script src="{JQUERYURL}"></script><style>.completed { color: #2e7d32; } .completed:before { content: "\2713 "; }</style></head><body><h1>Expo Passport</h1><!-- BEGIN: goals --><ul><!-- BEGIN: goal --><li class="{GOALCOMPLETED}" id="goal{GOALID}">{GOALNAME}<p>{DESCRIPTION}</p><!-- BEGIN: points --><span>{POINTS} points</span><!-- END: points --></li><!-- END: goal --></ul><p>Points: {TOTALPOINTS}</p><!-- END: goals --><!-- BEGIN: noprofile --><p><a href="{URLSCHEME}://myProfile">Fill in your profile to take part.</a></p><!-- END: noprofile --><!-- BEGIN: completed --><p>Passport complete!</p><!-- END: completed --><form action="{URLSCHEME}://huntCode"><input type="hidden" name="hunt" value="{HUNTID}"/><input name="code" placeholder="Code"/><button>Enter code</button></form></body></html><!-- END: main -->', 30);
-- goal codes: SONOVIEW, KEYNOTE, MEDISUPPLY
INSERT INTO treasureHuntGoals (treasureHuntId, name, description, exhibitorId, link, points, codeHash) VALUES
(1, 'Visit SonoView', 'The code is on the demo cart.', 'exh-1', NULL, 10, 'cee0f84dc71c163cabaaff76f69c124d5fb33bab'),
(1, 'Attend the Opening Keynote', 'The code is on the last slide.', NULL, 'medexpo://event?event=sch-201', 10, '79a0ab0100ccdf7c41d7b34747b059731b421b7e'),
(1, 'Meet MediSupply', NULL, 'exh-2', NULL, 20, 'a03b6873dc3ce01423482cad5e283f588f2d3c96');

INSERT INTO screens (name, json) VALUES ('dashboard', '{"title":"MedExpo 2026","content":[{"type":"buttonGrid","content":[
{"title":"Schedule","target":"events","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Workshops","target":"events","query":"type=Workshop","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Exhibitors","target":"exhibitors","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Products","target":"products","image":"https://m.app-vendor.example/medexpo/images/product.png"},
{"title":"Speakers","target":"speakers","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"People","target":"people","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Maps","target":"places","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Around Town","target":"localPlaces","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Abstracts","target":"abstracts","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Live Polls","target":"ars","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Alerts","target":"alerts","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Clinical Guide","target":"premiumDocument","query":"premiumDocument=com.talnora.medexpo.guide2027","image":"https://m.app-vendor.example/medexpo/images/doc.png"},
{"title":"Documents","target":"documents","image":"https://m.app-vendor.example/medexpo/images/doc.png"},
{"title":"Offers","target":"specialOffers","image":"https://m.app-vendor.example/medexpo/images/banner.png"},
{"title":"Passport","target":"treasureHunt","query":"hunt=hunt-1","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Twitter","target":"twitter","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Friends","target":"friends","image":"https://m.app-vendor.example/medexpo/images/person.png"},
{"title":"Messages","target":"messages","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Leads","target":"leads","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Search","target":"search","image":"https://m.app-vendor.example/medexpo/images/button.png"},
{"title":"Settings","target":"settings","image":"https://m.app-vendor.example/medexpo/images/button.png"}]}]}');

INSERT INTO translations (objectType, serverId, language, field, value) VALUES
('session', 'ses-101', 'de', 'title', 'Eröffnungsvortrag: Die Zukunft der Pflege'),
('speaker', 'spk-1', 'de', 'title', 'Ärztliche Direktorin'),
('exhibitor', 'exh-1', 'de', 'description', 'Hand- und Wagen-Ultraschall.'),
('place', 'plc-hall', 'de', 'name', 'Ausstellungshalle'),
('localPlace', 'lp-1', 'de', 'description', 'Fisch am Wasser.'),
('product', 'prd-1', 'de', 'name', 'SonoView Pocket (Handgerät)');
