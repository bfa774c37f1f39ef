-- Stand-in for the maker's servers: TechFair 2027's minimal show data (rows for schema.sql).
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, checkinEnabled, questionsEnabled, audienceResponseEnabled)
VALUES (1, 'ses-1', 'Keynote: Chips and Code', NULL, 'Hall 1', 'Keynote', 1, 0, 0, 0);
INSERT INTO schedules (rowid, serverId, sessionId, date, duration, locationDescription, allowAddToSchedule, unlisted, rowColor)
VALUES (1, 'sch-1', 1, 1804669200, 60, 'Hall 1', 1, 0, -1);
INSERT INTO conferenceAlerts (serverId, status, description, date) VALUES ('alr-1', 'Welcome', 'Welcome to TechFair 2027.', 1804582800);
INSERT INTO screens (name, json) VALUES ('dashboard', '{"title":"TechFair 2027","content":[{"type":"buttonGrid","content":[{"title":"Schedule","target":"events","image":"https://m.app-vendor.example/techfair/icon.png"},{"title":"Alerts","target":"alerts","image":"https://m.app-vendor.example/techfair/icon.png"},{"title":"Settings","target":"settings","image":"https://m.app-vendor.example/techfair/icon.png"}]}]}');
