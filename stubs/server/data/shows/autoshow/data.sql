-- Stand-in for the maker's servers: AutoShow 2026's minimal show data (rows for schema.sql).
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, checkinEnabled, questionsEnabled, audienceResponseEnabled)
VALUES (1, 'ses-1', 'Press Preview', NULL, 'Pavilion', 'Keynote', 1, 0, 0, 0);
INSERT INTO schedules (rowid, serverId, sessionId, date, duration, locationDescription, allowAddToSchedule, unlisted, rowColor)
VALUES (1, 'sch-1', 1, 1777626000, 60, 'Pavilion', 1, 0, -1);
INSERT INTO conferenceAlerts (serverId, status, description, date) VALUES ('alr-1', 'Welcome', 'Welcome to AutoShow 2026.', 1777539600);
INSERT INTO screens (name, json) VALUES ('dashboard', '{"title":"AutoShow 2026","content":[{"type":"buttonGrid","content":[{"title":"Schedule","target":"events","image":"https://m.app-vendor.example/autoshow/icon.png"},{"title":"Alerts","target":"alerts","image":"https://m.app-vendor.example/autoshow/icon.png"},{"title":"Settings","target":"settings","image":"https://m.app-vendor.example/autoshow/icon.png"}]}]}');
