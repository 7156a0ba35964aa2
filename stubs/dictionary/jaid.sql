-- Sample rows of the jaid dictionary (jaid.db; Japanese - Indonesian). Load after schema.sql.
-- mean columns hold compact JSON arrays of {"kind","mean","examples"[,"field"]}; the kind value ends with its code.
-- kanji and grammar of the levels N3 to N1 (the JLPT lists of every level)
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (8, '経', 'lewat', 3, 'ケイ キョウ', 'へ.る', NULL, 'melewati, sutra', 'lewat', 79, '糸', 11, '[{"w":"糸","h":"benang"}]', '[{"w":"経験","p":"けいけん","m":"pengalaman"}]', 0, 0),
 (9, '験', 'uji', 3, 'ケン ゲン', 'あかし', NULL, 'menguji, bukti', 'uji', 317, '馬', 18, '[{"w":"馬","h":"kuda"}]', '[{"w":"経験","p":"けいけん","m":"pengalaman"}]', 0, 0),
 (10, '影', 'bayangan', 2, 'エイ', 'かげ', NULL, 'bayangan', 'bayangan', 560, '日', 15, '[{"w":"日","h":"matahari"}]', '[{"w":"影響","p":"えいきょう","m":"pengaruh"}]', 0, 0),
 (11, '響', 'gema', 2, 'キョウ', 'ひび.く', NULL, 'gema, bergema', 'gema', 1037, '音', 20, '[{"w":"音","h":"suara"}]', '[{"w":"影響","p":"えいきょう","m":"pengaruh"}]', 0, 0),
 (12, '把', 'genggam', 1, 'ハ', 'たば', NULL, 'menggenggam, ikat', 'genggam', 1218, '手', 7, '[{"w":"手","h":"tangan"}]', '[{"w":"把握","p":"はあく","m":"memahami"}]', 0, 0),
 (13, '妥', 'damai', 1, 'ダ', 'おだ.やか', NULL, 'damai, tenang', 'damai', 1500, '女', 7, '[{"w":"女","h":"perempuan"}]', '[{"w":"妥協","p":"だきょう","m":"kompromi"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (5, 'ようにする', '[{"synopsis":"Vる/Vない + ようにする","mean":"usaha","explain":"Menyatakan usaha untuk melakukan sesuatu.","note":"","examples":[]}]', 'N3', 'berusaha melakukan', 0, 0, 'Usaha'),
 (6, 'わけにはいかない', '[{"synopsis":"Vる + わけにはいかない","mean":"ketidakmungkinan","explain":"Menyatakan sesuatu tidak bisa dilakukan karena alasan sosial atau moral.","note":"","examples":[]}]', 'N2', 'tidak bisa melakukan', 0, 0, 'Ketidakmungkinan'),
 (7, 'をもって', '[{"synopsis":"N + をもって","mean":"cara","explain":"Menyatakan cara atau titik waktu.","note":"","examples":[]}]', 'N1', 'dengan, terhitung sejak', 0, 0, 'Cara');
INSERT INTO javi(id, word, phonetic, mean, favorite, seq, opposite_word, synsets, han) VALUES
 (1, '日本', 'にほん', '[{"kind":"n","mean":"Jepang","examples":[1]}]', 0, 1, NULL, NULL, NULL),
 (2, '日本語', 'にほんご', '[{"kind":"n","mean":"bahasa Jepang","examples":[2]}]', 0, 2, NULL, NULL, NULL),
 (3, '大きい', 'おおきい', '[{"kind":"adj-i","mean":"besar"}]', 1, 3, '["小さい"]', '[{"pos":"adjective","baseForm":"besar","entry":[{"synonym":["raya","agung"]}]}]', NULL),
 (4, '小さい', 'ちいさい', '[{"kind":"adj-i","mean":"kecil"}]', 0, 4, '["大きい"]', NULL, NULL),
 (5, '開く', 'ひらく', '[{"kind":"v5k, vi","mean":"membuka (berkas)","field":"comp"}]', 0, 5, NULL, NULL, NULL),
 (6, '学生', 'がくせい', '[{"kind":"n","mean":"murid, mahasiswa","examples":[4]}]', 0, 6, NULL, NULL, NULL),
 (7, '書く', 'かく', '[{"kind":"v5k, vt","mean":"menulis","examples":[5]}]', 0, 7, NULL, NULL, NULL);
INSERT INTO vija(id, word, mean, favorite) VALUES
 (1, 'jepang', '[{"kind":"n","mean":"日本"}]', 0),
 (2, 'bahasa jepang', '[{"kind":"n","mean":"日本語"}]', 0),
 (3, 'besar', '[{"kind":"adj","mean":"大きい"}]', 1),
 (4, 'kecil', '[{"kind":"adj","mean":"小さい"}]', 0),
 (5, 'membuka', '[{"kind":"v","mean":"開く"}]', 0),
 (6, 'murid', '[{"kind":"n","mean":"学生"}]', 0),
 (7, 'menulis', '[{"kind":"v","mean":"書く"}]', 0);
INSERT INTO kanji(id, kanji, mean, level, "on", kun, img, detail, short, freq, comp, stroke_count, compDetail, examples, favorite, remember) VALUES
 (1, '日', 'hari', 5, 'ニチ ジツ', 'ひ か', '<svg><g><path d="M25,20 L25,90"/><path d="M25,20 L80,20 L80,90"/><path d="M25,55 L80,55"/><path d="M25,90 L80,90"/></g><g><text transform="matrix(1 0 0 1 15 30)">1</text><text transform="matrix(1 0 0 1 50 15)">2</text><text transform="matrix(1 0 0 1 50 50)">3</text><text transform="matrix(1 0 0 1 50 85)">4</text></g></svg>', 'matahari, hari##Jepang', 'hari', 1, '日', 4, '[{"w":"日","h":"matahari"}]', '[{"w":"日本","p":"にほん","m":"Jepang"}]', 1, 0),
 (2, '本', 'buku', 5, 'ホン', 'もと', NULL, 'buku, asal##kata bantu bilangan benda panjang', 'buku', 10, '木 一', 5, '[{"w":"木","h":"pohon"},{"w":"一","h":"satu"}]', '[{"w":"日本","p":"にほん","m":"Jepang"},{"w":"日本語","p":"にほんご","m":"bahasa Jepang"}]', 0, 0),
 (3, '大', 'besar', 5, 'ダイ タイ', 'おお', '<svg><g><path d="M15,40 L95,40"/><path d="M55,10 L55,40 L20,95"/><path d="M55,40 L95,95"/></g><g><text transform="matrix(1 0 0 1 10 35)">1</text><text transform="matrix(1 0 0 1 45 15)">2</text><text transform="matrix(1 0 0 1 80 80)">3</text></g></svg>', 'besar', 'besar', 7, '一 人', 3, '[{"w":"一","h":"satu"},{"w":"人","h":"orang"}]', '[{"w":"大きい","p":"おおきい","m":"besar"}]', 0, 1),
 (4, '小', 'kecil', 5, 'ショウ', 'ちい こ', '<svg><g><path d="M55,10 L55,95"/><path d="M35,40 L20,75"/><path d="M75,40 L92,75"/></g><g><text transform="matrix(1 0 0 1 45 15)">1</text><text transform="matrix(1 0 0 1 20 40)">2</text><text transform="matrix(1 0 0 1 85 40)">3</text></g></svg>', 'kecil', 'kecil', 114, '小', 3, NULL, '[{"w":"小さい","p":"ちいさい","m":"kecil"}]', 0, 0),
 (5, '学', 'belajar', 5, 'ガク', 'まな.ぶ', NULL, 'belajar, ilmu', 'belajar', 63, '子', 8, '[{"w":"子","h":"anak"}]', '[{"w":"学生","p":"がくせい","m":"murid, mahasiswa"}]', 0, 0),
 (6, '生', 'hidup', 5, 'セイ ショウ', 'い.きる う.まれる', NULL, 'hidup, lahir##mentah', 'hidup', 29, NULL, 5, NULL, '[{"w":"学生","p":"がくせい","m":"murid, mahasiswa"}]', 0, 0),
 (7, '開', 'buka', 4, 'カイ', 'ひら.く あ.ける', NULL, 'membuka', 'buka', 368, '門 一', 12, '[{"w":"門","h":"gerbang"},{"w":"一","h":"satu"}]', '[{"w":"開く","p":"ひらく","m":"membuka (berkas)"}]', 0, 0);
INSERT INTO grammar(id, struct, detail, level, struct_vi, favorite, remember, category) VALUES
 (1, 'てもいい', '[{"synopsis":"Vて + もいい","mean":"izin","explain":"Menyatakan izin.","note":"","examples":[3]}]', 'N4', 'boleh melakukan', 1, 0, 'Izin'),
 (2, 'なければならない', '[{"synopsis":"Vない → なければならない","mean":"kewajiban","explain":"Menyatakan kewajiban.","note":"","examples":[7]}]', 'N4', 'harus melakukan', 0, 0, 'Kewajiban'),
 (3, 'ている', '[{"synopsis":"Vて + いる","mean":"progresif","explain":"Menyatakan tindakan yang sedang berlangsung.","note":"","examples":[5]}]', 'N5', 'sedang melakukan', 0, 0, 'Kala'),
 (4, 'たい', '[{"synopsis":"Vます + たい","mean":"keinginan","explain":"Menyatakan keinginan pembicara.","note":"","examples":[6]}]', 'N5', 'ingin melakukan', 0, 0, 'Keinginan');
INSERT INTO example(id, content, mean, trans) VALUES
 (1, '日本 は 美しい 国 です。', 'Jepang adalah negara yang indah.', 'にほん は うつくしい くに です。'),
 (2, '日本語 を 勉強 し ます。', 'Saya belajar bahasa Jepang.', 'にほんご を べんきょう し ます。'),
 (3, 'ここ で 写真 を 撮っ て も いい です。', 'Boleh memotret di sini.', 'ここ で しゃしん を とっ て も いい です。'),
 (4, '私 は 学生 です。', 'Saya seorang murid.', 'わたし は がくせい です。'),
 (5, '手紙 を 書い て い ます。', 'Saya sedang menulis surat.', 'てがみ を かい て い ます。'),
 (6, '水 が 飲み たい です。', 'Saya ingin minum air.', 'みず が のみ たい です。'),
 (7, '明日 は 早く 起き なけれ ば なら ない。', 'Besok saya harus bangun pagi.', 'あした は はやく おき なけれ ば なら ない。');
