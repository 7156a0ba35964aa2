-- Sample rows of the jacn dictionary (jacn.db; Japanese - Chinese (Simplified)). Load after schema.sql.
-- mean columns hold compact JSON arrays of {"kind","mean","examples"[,"field"]}; the kind value ends with its code.
-- kanji and grammar of the levels N3 to N1 (the JLPT lists of every level)
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (8, '経', '经', 3, 'ケイ キョウ', 'へ.る', NULL, '经过, 经典', '经', 79, '糸', 11, '[{"w":"糸","h":"丝"}]', '[{"w":"経験","p":"けいけん","m":"经验"}]', 0, 0),
 (9, '験', '验', 3, 'ケン ゲン', 'あかし', NULL, '检验, 效果', '验', 317, '馬', 18, '[{"w":"馬","h":"马"}]', '[{"w":"経験","p":"けいけん","m":"经验"}]', 0, 0),
 (10, '影', '影', 2, 'エイ', 'かげ', NULL, '影子, 影响', '影', 560, '日', 15, '[{"w":"日","h":"太阳"}]', '[{"w":"影響","p":"えいきょう","m":"影响"}]', 0, 0),
 (11, '響', '响', 2, 'キョウ', 'ひび.く', NULL, '回响, 声响', '响', 1037, '音', 20, '[{"w":"音","h":"音"}]', '[{"w":"影響","p":"えいきょう","m":"影响"}]', 0, 0),
 (12, '把', '把', 1, 'ハ', 'たば', NULL, '握, 把持', '把', 1218, '手', 7, '[{"w":"手","h":"手"}]', '[{"w":"把握","p":"はあく","m":"掌握"}]', 0, 0),
 (13, '妥', '妥', 1, 'ダ', 'おだ.やか', NULL, '妥当, 稳妥', '妥', 1500, '女', 7, '[{"w":"女","h":"女"}]', '[{"w":"妥協","p":"だきょう","m":"妥协"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (5, 'ようにする', '[{"synopsis":"Vる/Vない + ようにする","mean":"努力","explain":"表示努力做到某事。","note":"","examples":[]}]', 'N3', '尽量做…', 0, 0, '努力'),
 (6, 'わけにはいかない', '[{"synopsis":"Vる + わけにはいかない","mean":"不能","explain":"表示由于社会或道德原因不能做某事。","note":"","examples":[]}]', 'N2', '不能做…', 0, 0, '不可能'),
 (7, 'をもって', '[{"synopsis":"N + をもって","mean":"手段","explain":"表示手段或时间点。","note":"","examples":[]}]', 'N1', '以…, 于…', 0, 0, '手段');
INSERT INTO javi(id, word, phonetic, mean, favorite, seq, opposite_word, synsets, han) VALUES
 (1, '日本', 'にほん', '[{"kind":"n","mean":"日本","examples":[1]}]', 0, 1, NULL, NULL, NULL),
 (2, '日本語', 'にほんご', '[{"kind":"n","mean":"日语","examples":[2]}]', 0, 2, NULL, NULL, NULL),
 (3, '大きい', 'おおきい', '[{"kind":"adj-i","mean":"大的"}]', 1, 3, '["小さい"]', '[{"pos":"adjective","baseForm":"大","entry":[{"synonym":["巨大","庞大"]}]}]', NULL),
 (4, '小さい', 'ちいさい', '[{"kind":"adj-i","mean":"小的"}]', 0, 4, '["大きい"]', NULL, NULL),
 (5, '開く', 'ひらく', '[{"kind":"v5k, vi","mean":"打开（文件）","field":"comp"}]', 0, 5, NULL, NULL, NULL),
 (6, '学生', 'がくせい', '[{"kind":"n","mean":"学生","examples":[4]}]', 0, 6, NULL, NULL, NULL),
 (7, '書く', 'かく', '[{"kind":"v5k, vt","mean":"写","examples":[5]}]', 0, 7, NULL, NULL, NULL);
INSERT INTO vija(id, word, mean, favorite) VALUES
 (1, '日本', '[{"kind":"n","mean":"日本"}]', 0),
 (2, '日语', '[{"kind":"n","mean":"日本語"}]', 0),
 (3, '大', '[{"kind":"adj","mean":"大きい"}]', 1),
 (4, '小', '[{"kind":"adj","mean":"小さい"}]', 0),
 (5, '打开', '[{"kind":"v","mean":"開く"}]', 0),
 (6, '学生', '[{"kind":"n","mean":"学生"}]', 0),
 (7, '写', '[{"kind":"v","mean":"書く"}]', 0);
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (1, '日', '太阳', 5, 'ニチ ジツ', 'ひ か', '<svg><g><path d="M25,20 L25,90"/><path d="M25,20 L80,20 L80,90"/><path d="M25,55 L80,55"/><path d="M25,90 L80,90"/></g><g><text transform="matrix(1 0 0 1 15 30)">1</text><text transform="matrix(1 0 0 1 50 15)">2</text><text transform="matrix(1 0 0 1 50 50)">3</text><text transform="matrix(1 0 0 1 50 85)">4</text></g></svg>', '太阳, 日子##日本', '日', 1, '日', 4, '[{"w":"日","h":"太阳"}]', '[{"w":"日本","p":"にほん","m":"日本"}]', 1, 0),
 (2, '本', '书', 5, 'ホン', 'もと', NULL, '书, 根本##细长物的量词', '书', 10, '木 一', 5, '[{"w":"木","h":"树"},{"w":"一","h":"一"}]', '[{"w":"日本","p":"にほん","m":"日本"},{"w":"日本語","p":"にほんご","m":"日语"}]', 0, 0),
 (3, '大', '大', 5, 'ダイ タイ', 'おお', '<svg><g><path d="M15,40 L95,40"/><path d="M55,10 L55,40 L20,95"/><path d="M55,40 L95,95"/></g><g><text transform="matrix(1 0 0 1 10 35)">1</text><text transform="matrix(1 0 0 1 45 15)">2</text><text transform="matrix(1 0 0 1 80 80)">3</text></g></svg>', '大, 巨大', '大', 7, '一 人', 3, '[{"w":"一","h":"一"},{"w":"人","h":"人"}]', '[{"w":"大きい","p":"おおきい","m":"大的"}]', 0, 1),
 (4, '小', '小', 5, 'ショウ', 'ちい こ', '<svg><g><path d="M55,10 L55,95"/><path d="M35,40 L20,75"/><path d="M75,40 L92,75"/></g><g><text transform="matrix(1 0 0 1 45 15)">1</text><text transform="matrix(1 0 0 1 20 40)">2</text><text transform="matrix(1 0 0 1 85 40)">3</text></g></svg>', '小, 细小', '小', 114, '小', 3, NULL, '[{"w":"小さい","p":"ちいさい","m":"小的"}]', 0, 0),
 (5, '学', '学习', 5, 'ガク', 'まな.ぶ', NULL, '学习, 学问', '学', 63, '子', 8, '[{"w":"子","h":"孩子"}]', '[{"w":"学生","p":"がくせい","m":"学生"}]', 0, 0),
 (6, '生', '生命', 5, 'セイ ショウ', 'い.きる う.まれる', NULL, '生命, 出生##生的', '生', 29, NULL, 5, NULL, '[{"w":"学生","p":"がくせい","m":"学生"}]', 0, 0),
 (7, '開', '打开', 4, 'カイ', 'ひら.く あ.ける', NULL, '打开, 开', '开', 368, '門 一', 12, '[{"w":"門","h":"门"},{"w":"一","h":"一"}]', '[{"w":"開く","p":"ひらく","m":"打开（文件）"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (1, 'てもいい', '[{"synopsis":"Vて + もいい","mean":"许可","explain":"表示许可。","note":"","examples":[3]}]', 'N4', '可以做…', 1, 0, '许可'),
 (2, 'なければならない', '[{"synopsis":"Vない → なければならない","mean":"义务","explain":"表示义务。","note":"","examples":[7]}]', 'N4', '必须做…', 0, 0, '义务'),
 (3, 'ている', '[{"synopsis":"Vて + いる","mean":"进行","explain":"表示动作正在进行。","note":"","examples":[5]}]', 'N5', '正在做…', 0, 0, '时态'),
 (4, 'たい', '[{"synopsis":"Vます + たい","mean":"愿望","explain":"表示说话人的愿望。","note":"","examples":[6]}]', 'N5', '想做…', 0, 0, '愿望');
INSERT INTO example(id, content, mean, trans) VALUES
 (1, '日本 は 美しい 国 です。', '日本是一个美丽的国家。', 'にほん は うつくしい くに です。'),
 (2, '日本語 を 勉強 し ます。', '我学习日语。', 'にほんご を べんきょう し ます。'),
 (3, 'ここ で 写真 を 撮っ て も いい です。', '这里可以拍照。', 'ここ で しゃしん を とっ て も いい です。'),
 (4, '私 は 学生 です。', '我是学生。', 'わたし は がくせい です。'),
 (5, '手紙 を 書い て い ます。', '我正在写信。', 'てがみ を かい て い ます。'),
 (6, '水 が 飲み たい です。', '我想喝水。', 'みず が のみ たい です。'),
 (7, '明日 は 早く 起き なけれ ば なら ない。', '明天我必须早起。', 'あした は はやく おき なけれ ば なら ない。');
