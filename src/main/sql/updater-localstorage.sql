-- 更新程式本機資料庫 updater/lib/localstorage.db
CREATE TABLE update_info (key TEXT NOT NULL, value TEXT NOT NULL DEFAULT '');
INSERT INTO update_info (key, value) VALUES ('version_control', '4.20');
