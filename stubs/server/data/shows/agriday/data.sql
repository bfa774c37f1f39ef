-- Stand-in for the maker's servers: AgriDay 2027's minimal show data (rows for schema.sql).
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, checkinEnabled, questionsEnabled, audienceResponseEnabled)
VALUES (1, 'ses-1', 'Tractor Parade', NULL, 'Field 3', 'Keynote', 1, 0, 0, 0);
INSERT INTO schedules (rowid, serverId, sessionId, date, duration, locationDescription, allowAddToSchedule, unlisted, rowColor)
VALUES (1, 'sch-1', 1, 1803114000, 60, 'Field 3', 1, 0, -1);
INSERT INTO conferenceAlerts (serverId, status, description, date) VALUES ('alr-1', 'Welcome', 'Welcome to AgriDay 2027.', 1803027600);
INSERT INTO screens (name, json) VALUES ('dashboard', '{"title":"AgriDay 2027","content":[{"type":"buttonGrid","content":[{"title":"Schedule","target":"events","image":"https://m.app-vendor.example/agriday/icon.png"},{"title":"Alerts","target":"alerts","image":"https://m.app-vendor.example/agriday/icon.png"},{"title":"Settings","target":"settings","image":"https://m.app-vendor.example/agriday/icon.png"}]}]}');
