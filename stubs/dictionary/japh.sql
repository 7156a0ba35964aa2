-- Sample rows of the japh dictionary (japh.db; Japanese - Filipino). Load after schema.sql.
-- mean columns hold compact JSON arrays of {"kind","mean","examples"[,"field"]}; the kind value ends with its code.
-- kanji and grammar of the levels N3 to N1 (the JLPT lists of every level)
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (8, '経', 'dumaan', 3, 'ケイ キョウ', 'へ.る', NULL, 'dumaan, sutra', 'dumaan', 79, '糸', 11, '[{"w":"糸","h":"sinulid"}]', '[{"w":"経験","p":"けいけん","m":"karanasan"}]', 0, 0),
 (9, '験', 'subok', 3, 'ケン ゲン', 'あかし', NULL, 'pagsubok, patunay', 'subok', 317, '馬', 18, '[{"w":"馬","h":"kabayo"}]', '[{"w":"経験","p":"けいけん","m":"karanasan"}]', 0, 0),
 (10, '影', 'anino', 2, 'エイ', 'かげ', NULL, 'anino', 'anino', 560, '日', 15, '[{"w":"日","h":"araw"}]', '[{"w":"影響","p":"えいきょう","m":"impluwensiya"}]', 0, 0),
 (11, '響', 'alingawngaw', 2, 'キョウ', 'ひび.く', NULL, 'alingawngaw', 'alingawngaw', 1037, '音', 20, '[{"w":"音","h":"tunog"}]', '[{"w":"影響","p":"えいきょう","m":"impluwensiya"}]', 0, 0),
 (12, '把', 'hawak', 1, 'ハ', 'たば', NULL, 'hawakan, bigkis', 'hawak', 1218, '手', 7, '[{"w":"手","h":"kamay"}]', '[{"w":"把握","p":"はあく","m":"pag-unawa"}]', 0, 0),
 (13, '妥', 'ayos', 1, 'ダ', 'おだ.やか', NULL, 'kapayapaan, pag-aayos', 'ayos', 1500, '女', 7, '[{"w":"女","h":"babae"}]', '[{"w":"妥協","p":"だきょう","m":"kompromiso"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (5, 'ようにする', '[{"synopsis":"Vる/Vない + ようにする","mean":"pagsisikap","explain":"Nagpapahayag ng pagsisikap na gawin ang isang bagay.","note":"","examples":[]}]', 'N3', 'sikaping gawin', 0, 0, 'Pagsisikap'),
 (6, 'わけにはいかない', '[{"synopsis":"Vる + わけにはいかない","mean":"hindi maaari","explain":"Nagpapahayag na hindi ito magagawa dahil sa panlipunan o moral na dahilan.","note":"","examples":[]}]', 'N2', 'hindi puwedeng gawin', 0, 0, 'Hindi maaari'),
 (7, 'をもって', '[{"synopsis":"N + をもって","mean":"paraan","explain":"Nagpapahayag ng paraan o takdang panahon.","note":"","examples":[]}]', 'N1', 'sa pamamagitan ng', 0, 0, 'Paraan');
INSERT INTO javi(id, word, phonetic, mean, favorite, seq, opposite_word, synsets, han) VALUES
 (1, '日本', 'にほん', '[{"kind":"n","mean":"Hapon","examples":[1]}]', 0, 1, NULL, NULL, NULL),
 (2, '日本語', 'にほんご', '[{"kind":"n","mean":"wikang Hapon","examples":[2]}]', 0, 2, NULL, NULL, NULL),
 (3, '大きい', 'おおきい', '[{"kind":"adj-i","mean":"malaki"}]', 1, 3, '["小さい"]', '[{"pos":"adjective","baseForm":"malaki","entry":[{"synonym":["malawak","maluwang"]}]}]', NULL),
 (4, '小さい', 'ちいさい', '[{"kind":"adj-i","mean":"maliit"}]', 0, 4, '["大きい"]', NULL, NULL),
 (5, '開く', 'ひらく', '[{"kind":"v5k, vi","mean":"buksan (ang file)","field":"comp"}]', 0, 5, NULL, NULL, NULL),
 (6, '学生', 'がくせい', '[{"kind":"n","mean":"estudyante","examples":[4]}]', 0, 6, NULL, NULL, NULL),
 (7, '書く', 'かく', '[{"kind":"v5k, vt","mean":"sumulat","examples":[5]}]', 0, 7, NULL, NULL, NULL);
INSERT INTO vija(id, word, mean, favorite) VALUES
 (1, 'hapon', '[{"kind":"n","mean":"日本"}]', 0),
 (2, 'wikang hapon', '[{"kind":"n","mean":"日本語"}]', 0),
 (3, 'malaki', '[{"kind":"adj","mean":"大きい"}]', 1),
 (4, 'maliit', '[{"kind":"adj","mean":"小さい"}]', 0),
 (5, 'buksan', '[{"kind":"v","mean":"開く"}]', 0),
 (6, 'estudyante', '[{"kind":"n","mean":"学生"}]', 0),
 (7, 'sumulat', '[{"kind":"v","mean":"書く"}]', 0);
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (1, '日', 'araw', 5, 'ニチ ジツ', 'ひ か', '<svg><g><path d="M25,20 L25,90"/><path d="M25,20 L80,20 L80,90"/><path d="M25,55 L80,55"/><path d="M25,90 L80,90"/></g><g><text transform="matrix(1 0 0 1 15 30)">1</text><text transform="matrix(1 0 0 1 50 15)">2</text><text transform="matrix(1 0 0 1 50 50)">3</text><text transform="matrix(1 0 0 1 50 85)">4</text></g></svg>', 'araw##Hapon', 'araw', 1, '日', 4, '[{"w":"日","h":"araw"}]', '[{"w":"日本","p":"にほん","m":"Hapon"}]', 1, 0),
 (2, '本', 'aklat', 5, 'ホン', 'もと', NULL, 'aklat, pinagmulan##pambilang ng mahahabang bagay', 'aklat', 10, '木 一', 5, '[{"w":"木","h":"puno"},{"w":"一","h":"isa"}]', '[{"w":"日本","p":"にほん","m":"Hapon"},{"w":"日本語","p":"にほんご","m":"wikang Hapon"}]', 0, 0),
 (3, '大', 'malaki', 5, 'ダイ タイ', 'おお', '<svg><g><path d="M15,40 L95,40"/><path d="M55,10 L55,40 L20,95"/><path d="M55,40 L95,95"/></g><g><text transform="matrix(1 0 0 1 10 35)">1</text><text transform="matrix(1 0 0 1 45 15)">2</text><text transform="matrix(1 0 0 1 80 80)">3</text></g></svg>', 'malaki', 'malaki', 7, '一 人', 3, '[{"w":"一","h":"isa"},{"w":"人","h":"tao"}]', '[{"w":"大きい","p":"おおきい","m":"malaki"}]', 0, 1),
 (4, '小', 'maliit', 5, 'ショウ', 'ちい こ', '<svg><g><path d="M55,10 L55,95"/><path d="M35,40 L20,75"/><path d="M75,40 L92,75"/></g><g><text transform="matrix(1 0 0 1 45 15)">1</text><text transform="matrix(1 0 0 1 20 40)">2</text><text transform="matrix(1 0 0 1 85 40)">3</text></g></svg>', 'maliit', 'maliit', 114, '小', 3, NULL, '[{"w":"小さい","p":"ちいさい","m":"maliit"}]', 0, 0),
 (5, '学', 'aral', 5, 'ガク', 'まな.ぶ', NULL, 'pag-aaral', 'aral', 63, '子', 8, '[{"w":"子","h":"anak"}]', '[{"w":"学生","p":"がくせい","m":"estudyante"}]', 0, 0),
 (6, '生', 'buhay', 5, 'セイ ショウ', 'い.きる う.まれる', NULL, 'buhay, pagsilang##hilaw', 'buhay', 29, NULL, 5, NULL, '[{"w":"学生","p":"がくせい","m":"estudyante"}]', 0, 0),
 (7, '開', 'bukas', 4, 'カイ', 'ひら.く あ.ける', NULL, 'buksan', 'bukas', 368, '門 一', 12, '[{"w":"門","h":"tarangkahan"},{"w":"一","h":"isa"}]', '[{"w":"開く","p":"ひらく","m":"buksan (ang file)"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (1, 'てもいい', '[{"synopsis":"Vて + もいい","mean":"pahintulot","explain":"Nagpapahayag ng pahintulot.","note":"","examples":[3]}]', 'N4', 'puwedeng gawin', 1, 0, 'Pahintulot'),
 (2, 'なければならない', '[{"synopsis":"Vない → なければならない","mean":"obligasyon","explain":"Nagpapahayag ng obligasyon.","note":"","examples":[7]}]', 'N4', 'kailangang gawin', 0, 0, 'Obligasyon'),
 (3, 'ている', '[{"synopsis":"Vて + いる","mean":"pangkasalukuyan","explain":"Nagpapahayag ng kilos na nagaganap.","note":"","examples":[5]}]', 'N5', 'ginagawa', 0, 0, 'Panahunan'),
 (4, 'たい', '[{"synopsis":"Vます + たい","mean":"nais","explain":"Nagpapahayag ng nais ng nagsasalita.","note":"","examples":[6]}]', 'N5', 'gustong gawin', 0, 0, 'Nais');
INSERT INTO example(id, content, mean, trans) VALUES
 (1, '日本 は 美しい 国 です。', 'Ang Hapon ay isang magandang bansa.', 'にほん は うつくしい くに です。'),
 (2, '日本語 を 勉強 し ます。', 'Nag-aaral ako ng wikang Hapon.', 'にほんご を べんきょう し ます。'),
 (3, 'ここ で 写真 を 撮っ て も いい です。', 'Puwedeng kumuha ng litrato dito.', 'ここ で しゃしん を とっ て も いい です。'),
 (4, '私 は 学生 です。', 'Estudyante ako.', 'わたし は がくせい です。'),
 (5, '手紙 を 書い て い ます。', 'Sumusulat ako ng liham.', 'てがみ を かい て い ます。'),
 (6, '水 が 飲み たい です。', 'Gusto kong uminom ng tubig.', 'みず が のみ たい です。'),
 (7, '明日 は 早く 起き なけれ ば なら ない。', 'Kailangan kong gumising nang maaga bukas.', 'あした は はやく おき なけれ ば なら ない。');
