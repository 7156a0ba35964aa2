-- Sample rows of the javn3 dictionary (javn3.db; Japanese - Vietnamese). Load after schema.sql.
-- mean columns hold compact JSON arrays of {"kind","mean","examples"[,"field"]}; the kind value ends with its code.
-- kanji and grammar of the levels N3 to N1 (the JLPT lists of every level)
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (8, '経', 'KINH', 3, 'ケイ キョウ', 'へ.る', NULL, 'Trải qua, kinh sách', 'trải qua', 79, '糸', 11, '[{"w":"糸","h":"MỊCH"}]', '[{"w":"経験","p":"けいけん","m":"kinh nghiệm"}]', 0, 0),
 (9, '験', 'NGHIỆM', 3, 'ケン ゲン', 'あかし', NULL, 'Thử, kiểm nghiệm', 'thử', 317, '馬', 18, '[{"w":"馬","h":"MÃ"}]', '[{"w":"経験","p":"けいけん","m":"kinh nghiệm"}]', 0, 0),
 (10, '影', 'ẢNH', 2, 'エイ', 'かげ', NULL, 'Bóng, hình bóng', 'bóng', 560, '日', 15, '[{"w":"日","h":"NHẬT"}]', '[{"w":"影響","p":"えいきょう","m":"ảnh hưởng"}]', 0, 0),
 (11, '響', 'HƯỞNG', 2, 'キョウ', 'ひび.く', NULL, 'Tiếng vang, vang dội', 'vang', 1037, '音', 20, '[{"w":"音","h":"ÂM"}]', '[{"w":"影響","p":"えいきょう","m":"ảnh hưởng"}]', 0, 0),
 (12, '把', 'BẢ', 1, 'ハ', 'たば', NULL, 'Nắm, cầm', 'nắm', 1218, '手', 7, '[{"w":"手","h":"THỦ"}]', '[{"w":"把握","p":"はあく","m":"nắm bắt"}]', 0, 0),
 (13, '妥', 'THỎA', 1, 'ダ', 'おだ.やか', NULL, 'Thỏa, ổn thỏa', 'thỏa', 1500, '女', 7, '[{"w":"女","h":"NỮ"}]', '[{"w":"妥協","p":"だきょう","m":"thỏa hiệp"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (5, 'ようにする', '[{"synopsis":"Vる/Vない + ようにする","mean":"cố gắng","explain":"Diễn tả sự cố gắng làm việc gì đó.","note":"","examples":[]}]', 'N3', 'cố gắng làm gì', 0, 0, 'Cố gắng'),
 (6, 'わけにはいかない', '[{"synopsis":"Vる + わけにはいかない","mean":"không thể","explain":"Diễn tả việc không thể làm vì lý do xã hội hay đạo đức.","note":"","examples":[]}]', 'N2', 'không thể làm gì', 0, 0, 'Không thể'),
 (7, 'をもって', '[{"synopsis":"N + をもって","mean":"bằng","explain":"Diễn tả phương tiện hoặc mốc thời gian.","note":"","examples":[]}]', 'N1', 'bằng, kể từ', 0, 0, 'Phương tiện');
INSERT INTO javi(id, word, phonetic, mean, favorite, seq, opposite_word, synsets, han) VALUES
 (1, '日本', 'にほん', '[{"kind":"n","mean":"Nhật Bản","examples":[1]}]', 0, 1, NULL, NULL, 'NHẬT BẢN'),
 (2, '日本語', 'にほんご', '[{"kind":"n","mean":"tiếng Nhật","examples":[2]}]', 0, 2, NULL, NULL, 'NHẬT BẢN NGỮ'),
 (3, '大きい', 'おおきい', '[{"kind":"adj-i","mean":"to, lớn"}]', 1, 3, '["小さい"]', '[{"pos":"adjective","baseForm":"lớn","entry":[{"synonym":["to","to lớn"]}]}]', 'ĐẠI'),
 (4, '小さい', 'ちいさい', '[{"kind":"adj-i","mean":"nhỏ, bé"}]', 0, 4, '["大きい"]', NULL, 'TIỂU'),
 (5, '開く', 'ひらく', '[{"kind":"v5k, vi","mean":"mở (tệp)","field":"comp"}]', 0, 5, NULL, NULL, 'KHAI'),
 (6, '学生', 'がくせい', '[{"kind":"n","mean":"học sinh, sinh viên","examples":[4]}]', 0, 6, NULL, NULL, 'HỌC SINH'),
 (7, '書く', 'かく', '[{"kind":"v5k, vt","mean":"viết","examples":[5]}]', 0, 7, NULL, NULL, 'THƯ');
INSERT INTO vija(id, word, mean, favorite) VALUES
 (1, 'nhật bản', '[{"kind":"n","mean":"日本"}]', 0),
 (2, 'tiếng nhật', '[{"kind":"n","mean":"日本語"}]', 0),
 (3, 'lớn', '[{"kind":"adj","mean":"大きい"}]', 1),
 (4, 'nhỏ', '[{"kind":"adj","mean":"小さい"}]', 0),
 (5, 'mở', '[{"kind":"v","mean":"開く"}]', 0),
 (6, 'học sinh', '[{"kind":"n","mean":"学生"}]', 0),
 (7, 'viết', '[{"kind":"v","mean":"書く"}]', 0);
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (1, '日', 'NHẬT', 5, 'ニチ ジツ', 'ひ か', '<svg><g><path d="M25,20 L25,90"/><path d="M25,20 L80,20 L80,90"/><path d="M25,55 L80,55"/><path d="M25,90 L80,90"/></g><g><text transform="matrix(1 0 0 1 15 30)">1</text><text transform="matrix(1 0 0 1 50 15)">2</text><text transform="matrix(1 0 0 1 50 50)">3</text><text transform="matrix(1 0 0 1 50 85)">4</text></g></svg>', 'Mặt trời, ngày##Nước Nhật', 'ngày', 1, '日', 4, '[{"w":"日","h":"NHẬT"}]', '[{"w":"日本","p":"にほん","m":"Nhật Bản"}]', 1, 0),
 (2, '本', 'BẢN, BỔN', 5, 'ホン', 'もと', NULL, 'Gốc, sách##Quyển (đếm sách)', 'sách', 10, '木 一', 5, '[{"w":"木","h":"MỘC"},{"w":"一","h":"NHẤT"}]', '[{"w":"日本","p":"にほん","m":"Nhật Bản"},{"w":"日本語","p":"にほんご","m":"tiếng Nhật"}]', 0, 0),
 (3, '大', 'ĐẠI', 5, 'ダイ タイ', 'おお', '<svg><g><path d="M15,40 L95,40"/><path d="M55,10 L55,40 L20,95"/><path d="M55,40 L95,95"/></g><g><text transform="matrix(1 0 0 1 10 35)">1</text><text transform="matrix(1 0 0 1 45 15)">2</text><text transform="matrix(1 0 0 1 80 80)">3</text></g></svg>', 'To, lớn', 'to', 7, '一 人', 3, '[{"w":"一","h":"NHẤT"},{"w":"人","h":"NHÂN"}]', '[{"w":"大きい","p":"おおきい","m":"to, lớn"}]', 0, 1),
 (4, '小', 'TIỂU', 5, 'ショウ', 'ちい こ', '<svg><g><path d="M55,10 L55,95"/><path d="M35,40 L20,75"/><path d="M75,40 L92,75"/></g><g><text transform="matrix(1 0 0 1 45 15)">1</text><text transform="matrix(1 0 0 1 20 40)">2</text><text transform="matrix(1 0 0 1 85 40)">3</text></g></svg>', 'Nhỏ, bé', 'nhỏ', 114, '小', 3, NULL, '[{"w":"小さい","p":"ちいさい","m":"nhỏ, bé"}]', 0, 0),
 (5, '学', 'HỌC', 5, 'ガク', 'まな.ぶ', NULL, 'Học, học tập', 'học', 63, '子', 8, '[{"w":"子","h":"TỬ"}]', '[{"w":"学生","p":"がくせい","m":"học sinh, sinh viên"}]', 0, 0),
 (6, '生', 'SINH', 5, 'セイ ショウ', 'い.きる う.まれる', NULL, 'Sống, sinh ra##Sống (chưa nấu)', 'sống', 29, NULL, 5, NULL, '[{"w":"学生","p":"がくせい","m":"học sinh, sinh viên"}]', 0, 0),
 (7, '開', 'KHAI', 4, 'カイ', 'ひら.く あ.ける', NULL, 'Mở, khai mở', 'mở', 368, '門 一', 12, '[{"w":"門","h":"MÔN"},{"w":"一","h":"NHẤT"}]', '[{"w":"開く","p":"ひらく","m":"mở (tệp)"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (1, 'てもいい', '[{"synopsis":"Vて + もいい","mean":"được phép","explain":"Diễn tả sự cho phép.","note":"","examples":[3]}]', 'N4', 'được phép làm gì', 1, 0, 'Cho phép'),
 (2, 'なければならない', '[{"synopsis":"Vない → なければならない","mean":"phải","explain":"Diễn tả nghĩa vụ.","note":"","examples":[7]}]', 'N4', 'phải làm gì', 0, 0, 'Nghĩa vụ'),
 (3, 'ている', '[{"synopsis":"Vて + いる","mean":"đang","explain":"Diễn tả hành động đang diễn ra.","note":"","examples":[5]}]', 'N5', 'đang làm gì', 0, 0, 'Thì'),
 (4, 'たい', '[{"synopsis":"Vます + たい","mean":"muốn","explain":"Diễn tả mong muốn của người nói.","note":"","examples":[6]}]', 'N5', 'muốn làm gì', 0, 0, 'Mong muốn');
INSERT INTO example(id, content, mean, trans) VALUES
 (1, '日本 は 美しい 国 です。', 'Nhật Bản là một đất nước đẹp.', 'にほん は うつくしい くに です。'),
 (2, '日本語 を 勉強 し ます。', 'Tôi học tiếng Nhật.', 'にほんご を べんきょう し ます。'),
 (3, 'ここ で 写真 を 撮っ て も いい です。', 'Được phép chụp ảnh ở đây.', 'ここ で しゃしん を とっ て も いい です。'),
 (4, '私 は 学生 です。', 'Tôi là học sinh.', 'わたし は がくせい です。'),
 (5, '手紙 を 書い て い ます。', 'Tôi đang viết thư.', 'てがみ を かい て い ます。'),
 (6, '水 が 飲み たい です。', 'Tôi muốn uống nước.', 'みず が のみ たい です。'),
 (7, '明日 は 早く 起き なけれ ば なら ない。', 'Ngày mai tôi phải dậy sớm.', 'あした は はやく おき なけれ ば なら ない。');
