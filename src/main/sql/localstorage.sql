-- 用戶端本機資料庫 lib/localstorage.db
CREATE TABLE client_info (item TEXT NOT NULL, value TEXT NOT NULL DEFAULT '');
INSERT INTO client_info (item, value) VALUES ('login_account', '');
INSERT INTO client_info (item, value) VALUES ('remember_login_account', '0');
INSERT INTO client_info (item, value) VALUES ('printer_1', '');
INSERT INTO client_info (item, value) VALUES ('printer_2', '');
INSERT INTO client_info (item, value) VALUES ('print_type', 'A4');
INSERT INTO client_info (item, value) VALUES ('paper_limit', '1000');
INSERT INTO client_info (item, value) VALUES ('queue_limit', '5');
INSERT INTO client_info (item, value) VALUES ('sound_path', '');

CREATE TABLE line_group_list (line_group_id TEXT NOT NULL, line_group_name TEXT, line_friends_list TEXT);

CREATE TABLE mail_sender_list (sender_name TEXT NOT NULL, download_total_count TEXT);

CREATE TABLE line_pic_record (uuid TEXT NOT NULL, pic_no TEXT, pic_sender TEXT, pic_name TEXT,
	pic_timestamp TEXT, pic_print TEXT, pic_print_time TEXT);

CREATE TABLE hyper_link_info (item TEXT NOT NULL, item_name TEXT NOT NULL DEFAULT '', url TEXT NOT NULL DEFAULT '');
INSERT INTO hyper_link_info (item) VALUES ('1');
INSERT INTO hyper_link_info (item) VALUES ('2');
INSERT INTO hyper_link_info (item) VALUES ('3');
INSERT INTO hyper_link_info (item) VALUES ('4');
INSERT INTO hyper_link_info (item) VALUES ('5');
INSERT INTO hyper_link_info (item) VALUES ('6');
INSERT INTO hyper_link_info (item) VALUES ('7');
INSERT INTO hyper_link_info (item) VALUES ('8');

CREATE TABLE line_pic_reget (uuid TEXT NOT NULL, url TEXT, file_name TEXT, pic_no TEXT, sender_name TEXT, timestamp TEXT);
