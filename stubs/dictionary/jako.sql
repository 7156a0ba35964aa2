-- Sample rows of the jako dictionary (jako.db; Japanese - Korean). Load after schema.sql.
-- mean columns hold compact JSON arrays of {"kind","mean","examples"[,"field"]}; the kind value ends with its code.
-- kanji and grammar of the levels N3 to N1 (the JLPT lists of every level)
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (8, '経', '지나다', 3, 'ケイ キョウ', 'へ.る', NULL, '지나다, 경전', '지나다', 79, '糸', 11, '[{"w":"糸","h":"실"}]', '[{"w":"経験","p":"けいけん","m":"경험"}]', 0, 0),
 (9, '験', '시험', 3, 'ケン ゲン', 'あかし', NULL, '시험하다, 증험', '시험', 317, '馬', 18, '[{"w":"馬","h":"말"}]', '[{"w":"経験","p":"けいけん","m":"경험"}]', 0, 0),
 (10, '影', '그림자', 2, 'エイ', 'かげ', NULL, '그림자', '그림자', 560, '日', 15, '[{"w":"日","h":"해"}]', '[{"w":"影響","p":"えいきょう","m":"영향"}]', 0, 0),
 (11, '響', '울림', 2, 'キョウ', 'ひび.く', NULL, '울리다, 울림', '울림', 1037, '音', 20, '[{"w":"音","h":"소리"}]', '[{"w":"影響","p":"えいきょう","m":"영향"}]', 0, 0),
 (12, '把', '잡다', 1, 'ハ', 'たば', NULL, '잡다, 묶음', '잡다', 1218, '手', 7, '[{"w":"手","h":"손"}]', '[{"w":"把握","p":"はあく","m":"파악"}]', 0, 0),
 (13, '妥', '온당', 1, 'ダ', 'おだ.やか', NULL, '온당하다', '온당', 1500, '女', 7, '[{"w":"女","h":"여자"}]', '[{"w":"妥協","p":"だきょう","m":"타협"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (5, 'ようにする', '[{"synopsis":"Vる/Vない + ようにする","mean":"노력","explain":"어떤 일을 하도록 노력함을 나타냅니다.","note":"","examples":[]}]', 'N3', '~하도록 하다', 0, 0, '노력'),
 (6, 'わけにはいかない', '[{"synopsis":"Vる + わけにはいかない","mean":"불가","explain":"사회적, 도덕적 이유로 할 수 없음을 나타냅니다.","note":"","examples":[]}]', 'N2', '~할 수는 없다', 0, 0, '불가'),
 (7, 'をもって', '[{"synopsis":"N + をもって","mean":"수단","explain":"수단이나 시점을 나타냅니다.","note":"","examples":[]}]', 'N1', '~으로써, ~부로', 0, 0, '수단');
INSERT INTO javi(id, word, phonetic, mean, favorite, seq, opposite_word, synsets, han) VALUES
 (1, '日本', 'にほん', '[{"kind":"n","mean":"일본","examples":[1]}]', 0, 1, NULL, NULL, NULL),
 (2, '日本語', 'にほんご', '[{"kind":"n","mean":"일본어","examples":[2]}]', 0, 2, NULL, NULL, NULL),
 (3, '大きい', 'おおきい', '[{"kind":"adj-i","mean":"크다"}]', 1, 3, '["小さい"]', '[{"pos":"adjective","baseForm":"크다","entry":[{"synonym":["거대하다","커다랗다"]}]}]', NULL),
 (4, '小さい', 'ちいさい', '[{"kind":"adj-i","mean":"작다"}]', 0, 4, '["大きい"]', NULL, NULL),
 (5, '開く', 'ひらく', '[{"kind":"v5k, vi","mean":"(파일을) 열다","field":"comp"}]', 0, 5, NULL, NULL, NULL),
 (6, '学生', 'がくせい', '[{"kind":"n","mean":"학생","examples":[4]}]', 0, 6, NULL, NULL, NULL),
 (7, '書く', 'かく', '[{"kind":"v5k, vt","mean":"쓰다","examples":[5]}]', 0, 7, NULL, NULL, NULL);
INSERT INTO vija(id, word, mean, favorite) VALUES
 (1, '일본', '[{"kind":"n","mean":"日本"}]', 0),
 (2, '일본어', '[{"kind":"n","mean":"日本語"}]', 0),
 (3, '크다', '[{"kind":"adj","mean":"大きい"}]', 1),
 (4, '작다', '[{"kind":"adj","mean":"小さい"}]', 0),
 (5, '열다', '[{"kind":"v","mean":"開く"}]', 0),
 (6, '학생', '[{"kind":"n","mean":"学生"}]', 0),
 (7, '쓰다', '[{"kind":"v","mean":"書く"}]', 0);
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (1, '日', '해', 5, 'ニチ ジツ', 'ひ か', '<svg><g><path d="M25,20 L25,90"/><path d="M25,20 L80,20 L80,90"/><path d="M25,55 L80,55"/><path d="M25,90 L80,90"/></g><g><text transform="matrix(1 0 0 1 15 30)">1</text><text transform="matrix(1 0 0 1 50 15)">2</text><text transform="matrix(1 0 0 1 50 50)">3</text><text transform="matrix(1 0 0 1 50 85)">4</text></g></svg>', '해, 날##일본', '해', 1, '日', 4, '[{"w":"日","h":"해"}]', '[{"w":"日本","p":"にほん","m":"일본"}]', 1, 0),
 (2, '本', '책', 5, 'ホン', 'もと', NULL, '책, 근본##가늘고 긴 것을 세는 말', '책', 10, '木 一', 5, '[{"w":"木","h":"나무"},{"w":"一","h":"하나"}]', '[{"w":"日本","p":"にほん","m":"일본"},{"w":"日本語","p":"にほんご","m":"일본어"}]', 0, 0),
 (3, '大', '큰', 5, 'ダイ タイ', 'おお', '<svg><g><path d="M15,40 L95,40"/><path d="M55,10 L55,40 L20,95"/><path d="M55,40 L95,95"/></g><g><text transform="matrix(1 0 0 1 10 35)">1</text><text transform="matrix(1 0 0 1 45 15)">2</text><text transform="matrix(1 0 0 1 80 80)">3</text></g></svg>', '크다, 큰', '큰', 7, '一 人', 3, '[{"w":"一","h":"하나"},{"w":"人","h":"사람"}]', '[{"w":"大きい","p":"おおきい","m":"크다"}]', 0, 1),
 (4, '小', '작은', 5, 'ショウ', 'ちい こ', '<svg><g><path d="M55,10 L55,95"/><path d="M35,40 L20,75"/><path d="M75,40 L92,75"/></g><g><text transform="matrix(1 0 0 1 45 15)">1</text><text transform="matrix(1 0 0 1 20 40)">2</text><text transform="matrix(1 0 0 1 85 40)">3</text></g></svg>', '작다, 작은', '작은', 114, '小', 3, NULL, '[{"w":"小さい","p":"ちいさい","m":"작다"}]', 0, 0),
 (5, '学', '배움', 5, 'ガク', 'まな.ぶ', NULL, '배우다, 학문', '배움', 63, '子', 8, '[{"w":"子","h":"아이"}]', '[{"w":"学生","p":"がくせい","m":"학생"}]', 0, 0),
 (6, '生', '삶', 5, 'セイ ショウ', 'い.きる う.まれる', NULL, '살다, 태어나다##날것', '삶', 29, NULL, 5, NULL, '[{"w":"学生","p":"がくせい","m":"학생"}]', 0, 0),
 (7, '開', '열다', 4, 'カイ', 'ひら.く あ.ける', NULL, '열다, 펴다', '열다', 368, '門 一', 12, '[{"w":"門","h":"문"},{"w":"一","h":"하나"}]', '[{"w":"開く","p":"ひらく","m":"(파일을) 열다"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (1, 'てもいい', '[{"synopsis":"Vて + もいい","mean":"허가","explain":"허가를 나타냅니다.","note":"","examples":[3]}]', 'N4', '~해도 된다', 1, 0, '허가'),
 (2, 'なければならない', '[{"synopsis":"Vない → なければならない","mean":"의무","explain":"의무를 나타냅니다.","note":"","examples":[7]}]', 'N4', '~해야 한다', 0, 0, '의무'),
 (3, 'ている', '[{"synopsis":"Vて + いる","mean":"진행","explain":"진행 중인 동작을 나타냅니다.","note":"","examples":[5]}]', 'N5', '~하고 있다', 0, 0, '시제'),
 (4, 'たい', '[{"synopsis":"Vます + たい","mean":"희망","explain":"말하는 사람의 희망을 나타냅니다.","note":"","examples":[6]}]', 'N5', '~하고 싶다', 0, 0, '희망');
INSERT INTO example(id, content, mean, trans) VALUES
 (1, '日本 は 美しい 国 です。', '일본은 아름다운 나라입니다.', 'にほん は うつくしい くに です。'),
 (2, '日本語 を 勉強 し ます。', '일본어를 공부합니다.', 'にほんご を べんきょう し ます。'),
 (3, 'ここ で 写真 を 撮っ て も いい です。', '여기서 사진을 찍어도 됩니다.', 'ここ で しゃしん を とっ て も いい です。'),
 (4, '私 は 学生 です。', '저는 학생입니다.', 'わたし は がくせい です。'),
 (5, '手紙 を 書い て い ます。', '편지를 쓰고 있습니다.', 'てがみ を かい て い ます。'),
 (6, '水 が 飲み たい です。', '물을 마시고 싶습니다.', 'みず が のみ たい です。'),
 (7, '明日 は 早く 起き なけれ ば なら ない。', '내일은 일찍 일어나야 합니다.', 'あした は はやく おき なけれ ば なら ない。');
