-- Sample rows of the jaen dictionary (jaen.db; Japanese - English). Load after schema.sql.
-- mean columns hold compact JSON arrays of {"kind","mean","examples"[,"field"]}; the kind value ends with its code.
-- kanji and grammar of the levels N3 to N1 (the JLPT lists of every level)
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (8, '経', 'pass', 3, 'ケイ キョウ', 'へ.る', NULL, 'pass through, sutra##longitude', 'pass', 79, '糸', 11, '[{"w":"糸","h":"thread"}]', '[{"w":"経験","p":"けいけん","m":"experience"}]', 0, 0),
 (9, '験', 'test', 3, 'ケン ゲン', 'あかし', NULL, 'verification, test', 'test', 317, '馬', 18, '[{"w":"馬","h":"horse"}]', '[{"w":"経験","p":"けいけん","m":"experience"}]', 0, 0),
 (10, '影', 'shadow', 2, 'エイ', 'かげ', NULL, 'shadow, silhouette', 'shadow', 560, '日', 15, '[{"w":"日","h":"sun"}]', '[{"w":"影響","p":"えいきょう","m":"influence"}]', 0, 0),
 (11, '響', 'echo', 2, 'キョウ', 'ひび.く', NULL, 'echo, sound, resound', 'echo', 1037, '音', 20, '[{"w":"音","h":"sound"}]', '[{"w":"影響","p":"えいきょう","m":"influence"}]', 0, 0),
 (12, '把', 'grasp', 1, 'ハ', 'たば', NULL, 'grasp, bundle', 'grasp', 1218, '手', 7, '[{"w":"手","h":"hand"}]', '[{"w":"把握","p":"はあく","m":"grasp"}]', 0, 0),
 (13, '妥', 'settle', 1, 'ダ', 'おだ.やか', NULL, 'gentle, peace, settle', 'settle', 1500, '女', 7, '[{"w":"女","h":"woman"}]', '[{"w":"妥協","p":"だきょう","m":"compromise"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (5, 'ようにする', '[{"synopsis":"Vる/Vない + ようにする","mean":"effort","explain":"Expresses an effort to do something regularly.","note":"","examples":[]}]', 'N3', 'try to do, make sure to do', 0, 0, 'Effort'),
 (6, 'わけにはいかない', '[{"synopsis":"Vる + わけにはいかない","mean":"impossibility","explain":"Expresses that something cannot be done for social or moral reasons.","note":"","examples":[]}]', 'N2', 'cannot afford to do', 0, 0, 'Impossibility'),
 (7, 'をもって', '[{"synopsis":"N + をもって","mean":"means","explain":"Expresses the means or the point in time.","note":"","examples":[]}]', 'N1', 'by means of, as of', 0, 0, 'Means');
INSERT INTO javi(id, word, phonetic, mean, favorite, seq, opposite_word, synsets, han) VALUES
 (1, '日本', 'にほん', '[{"kind":"n","mean":"Japan","examples":[1]}]', 0, 1, NULL, NULL, NULL),
 (2, '日本語', 'にほんご', '[{"kind":"n","mean":"Japanese (language)","examples":[2]}]', 0, 2, NULL, NULL, NULL),
 (3, '大きい', 'おおきい', '[{"kind":"adj-i","mean":"big, large"}]', 1, 3, '["小さい"]', '[{"pos":"adjective","baseForm":"big","entry":[{"synonym":["large","great"]}]}]', NULL),
 (4, '小さい', 'ちいさい', '[{"kind":"adj-i","mean":"small, little"}]', 0, 4, '["大きい"]', NULL, NULL),
 (5, '開く', 'ひらく', '[{"kind":"v5k, vi","mean":"to open (a file)","field":"comp"}]', 0, 5, NULL, NULL, NULL),
 (6, '学生', 'がくせい', '[{"kind":"n","mean":"student","examples":[4]}]', 0, 6, NULL, NULL, NULL),
 (7, '書く', 'かく', '[{"kind":"v5k, vt","mean":"to write","examples":[5]}]', 0, 7, NULL, NULL, NULL);
INSERT INTO vija(id, word, mean, favorite) VALUES
 (1, 'japan', '[{"kind":"n","mean":"日本"}]', 0),
 (2, 'japanese', '[{"kind":"n","mean":"日本語"}]', 0),
 (3, 'big', '[{"kind":"adj","mean":"大きい"}]', 1),
 (4, 'small', '[{"kind":"adj","mean":"小さい"}]', 0),
 (5, 'open', '[{"kind":"v","mean":"開く"}]', 0),
 (6, 'student', '[{"kind":"n","mean":"学生"}]', 0),
 (7, 'write', '[{"kind":"v","mean":"書く"}]', 0);
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (1, '日', 'sun', 5, 'ニチ ジツ', 'ひ か', '<svg><g><path d="M25,20 L25,90"/><path d="M25,20 L80,20 L80,90"/><path d="M25,55 L80,55"/><path d="M25,90 L80,90"/></g><g><text transform="matrix(1 0 0 1 15 30)">1</text><text transform="matrix(1 0 0 1 50 15)">2</text><text transform="matrix(1 0 0 1 50 50)">3</text><text transform="matrix(1 0 0 1 50 85)">4</text></g></svg>', 'sun, day##Japan', 'sun', 1, '日', 4, '[{"w":"日","h":"sun"}]', '[{"w":"日本","p":"にほん","m":"Japan"}]', 1, 0),
 (2, '本', 'book', 5, 'ホン', 'もと', NULL, 'book, origin##counter for long things', 'book', 10, '木 一', 5, '[{"w":"木","h":"tree"},{"w":"一","h":"one"}]', '[{"w":"日本","p":"にほん","m":"Japan"},{"w":"日本語","p":"にほんご","m":"Japanese (language)"}]', 0, 0),
 (3, '大', 'big', 5, 'ダイ タイ', 'おお', '<svg><g><path d="M15,40 L95,40"/><path d="M55,10 L55,40 L20,95"/><path d="M55,40 L95,95"/></g><g><text transform="matrix(1 0 0 1 10 35)">1</text><text transform="matrix(1 0 0 1 45 15)">2</text><text transform="matrix(1 0 0 1 80 80)">3</text></g></svg>', 'big, large', 'big', 7, '一 人', 3, '[{"w":"一","h":"one"},{"w":"人","h":"person"}]', '[{"w":"大きい","p":"おおきい","m":"big, large"}]', 0, 1),
 (4, '小', 'small', 5, 'ショウ', 'ちい こ', '<svg><g><path d="M55,10 L55,95"/><path d="M35,40 L20,75"/><path d="M75,40 L92,75"/></g><g><text transform="matrix(1 0 0 1 45 15)">1</text><text transform="matrix(1 0 0 1 20 40)">2</text><text transform="matrix(1 0 0 1 85 40)">3</text></g></svg>', 'small, little', 'small', 114, '小', 3, NULL, '[{"w":"小さい","p":"ちいさい","m":"small, little"}]', 0, 0),
 (5, '学', 'study', 5, 'ガク', 'まな.ぶ', NULL, 'study, learning', 'study', 63, '子', 8, '[{"w":"子","h":"child"}]', '[{"w":"学生","p":"がくせい","m":"student"}]', 0, 0),
 (6, '生', 'life', 5, 'セイ ショウ', 'い.きる う.まれる', NULL, 'life, birth##raw', 'life', 29, NULL, 5, NULL, '[{"w":"学生","p":"がくせい","m":"student"}]', 0, 0),
 (7, '開', 'open', 4, 'カイ', 'ひら.く あ.ける', NULL, 'open, unfold', 'open', 368, '門 一', 12, '[{"w":"門","h":"gate"},{"w":"一","h":"one"}]', '[{"w":"開く","p":"ひらく","m":"to open (a file)"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (1, 'てもいい', '[{"synopsis":"Vて + もいい","mean":"permission","explain":"Expresses permission.","note":"","examples":[3]}]', 'N4', 'may do, it is all right to do', 1, 0, 'Permission'),
 (2, 'なければならない', '[{"synopsis":"Vない → なければならない","mean":"obligation","explain":"Expresses obligation.","note":"","examples":[7]}]', 'N4', 'must do, have to do', 0, 0, 'Obligation'),
 (3, 'ている', '[{"synopsis":"Vて + いる","mean":"progressive","explain":"Expresses an action in progress.","note":"","examples":[5]}]', 'N5', 'be doing', 0, 0, 'Tense'),
 (4, 'たい', '[{"synopsis":"Vます + たい","mean":"wish","explain":"Expresses the wish of the speaker.","note":"","examples":[6]}]', 'N5', 'want to do', 0, 0, 'Wish');
INSERT INTO example(id, content, mean, trans) VALUES
 (1, '日本 は 美しい 国 です。', 'Japan is a beautiful country.', 'にほん は うつくしい くに です。'),
 (2, '日本語 を 勉強 し ます。', 'I study Japanese.', 'にほんご を べんきょう し ます。'),
 (3, 'ここ で 写真 を 撮っ て も いい です。', 'You may take photos here.', 'ここ で しゃしん を とっ て も いい です。'),
 (4, '私 は 学生 です。', 'I am a student.', 'わたし は がくせい です。'),
 (5, '手紙 を 書い て い ます。', 'I am writing a letter.', 'てがみ を かい て い ます。'),
 (6, '水 が 飲み たい です。', 'I want to drink water.', 'みず が のみ たい です。'),
 (7, '明日 は 早く 起き なけれ ば なら ない。', 'I have to get up early tomorrow.', 'あした は はやく おき なけれ ば なら ない。');
