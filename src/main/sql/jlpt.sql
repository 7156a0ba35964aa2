-- Source of assets/databases/jlpt.db (JLPTDatabase, opened through SQLiteAssetHelper, version 1).
-- build/android-resources.sh turns it into target/generated-assets/databases/jlpt.db.
-- One table per dictionary language (JLPTDatabase.getTableName), the same words in each; level is the JLPT
-- level as a number (N5 = 5 … N1 = 1). mean is plain text; NULL makes the app look the meaning up in the dictionary.
CREATE TABLE word    (id INTEGER PRIMARY KEY, word TEXT, phonetic TEXT, mean TEXT, level INTEGER, remember INTEGER DEFAULT 0);
CREATE TABLE word_en (id INTEGER PRIMARY KEY, word TEXT, phonetic TEXT, mean TEXT, level INTEGER, remember INTEGER DEFAULT 0);
CREATE TABLE word_cn (id INTEGER PRIMARY KEY, word TEXT, phonetic TEXT, mean TEXT, level INTEGER, remember INTEGER DEFAULT 0);
CREATE TABLE word_tw (id INTEGER PRIMARY KEY, word TEXT, phonetic TEXT, mean TEXT, level INTEGER, remember INTEGER DEFAULT 0);
CREATE TABLE word_ko (id INTEGER PRIMARY KEY, word TEXT, phonetic TEXT, mean TEXT, level INTEGER, remember INTEGER DEFAULT 0);
CREATE TABLE word_tl (id INTEGER PRIMARY KEY, word TEXT, phonetic TEXT, mean TEXT, level INTEGER, remember INTEGER DEFAULT 0);
CREATE TABLE word_id (id INTEGER PRIMARY KEY, word TEXT, phonetic TEXT, mean TEXT, level INTEGER, remember INTEGER DEFAULT 0);
CREATE INDEX word_level ON word(level);
CREATE INDEX word_en_level ON word_en(level);
CREATE INDEX word_cn_level ON word_cn(level);
CREATE INDEX word_tw_level ON word_tw(level);
CREATE INDEX word_ko_level ON word_ko(level);
CREATE INDEX word_tl_level ON word_tl(level);
CREATE INDEX word_id_level ON word_id(level);

CREATE TEMP TABLE w (id INTEGER, word TEXT, phonetic TEXT, level INTEGER,
                     vi TEXT, en TEXT, cn TEXT, tw TEXT, ko TEXT, tl TEXT, idn TEXT);
INSERT INTO w VALUES
 (1,  '日本',   'にほん',   5, 'Nhật Bản',    'Japan',         '日本', '日本', '일본',     'Hapon',          'Jepang'),
 (2,  '大きい', 'おおきい', 5, 'to, lớn',     'big',           '大的', '大的', '크다',     'malaki',         'besar'),
 (3,  '小さい', 'ちいさい', 5, NULL,          NULL,            NULL,   NULL,   NULL,       NULL,             NULL),
 (4,  '水',     'みず',     5, 'nước',        'water',         '水',   '水',   '물',       'tubig',          'air'),
 (5,  '運動',   'うんどう', 4, 'vận động',    'exercise',      '运动', '運動', '운동',     'ehersisyo',      'olahraga'),
 (6,  '急ぐ',   'いそぐ',   4, 'vội, gấp',    'to hurry',      '赶紧', '趕緊', '서두르다', 'magmadali',      'bergegas'),
 (7,  '集める', 'あつめる', 4, 'thu thập',    'to collect',    '收集', '收集', '모으다',   'mangolekta',     'mengumpulkan'),
 (8,  '経験',   'けいけん', 3, 'kinh nghiệm', 'experience',    '经验', '經驗', '경험',     'karanasan',      'pengalaman'),
 (9,  '違う',   'ちがう',   3, 'khác',        'to differ',     '不同', '不同', '다르다',   'maiba',          'berbeda'),
 (10, '必要',   'ひつよう', 3, 'cần thiết',   'necessary',     '必要', '必要', '필요',     'kailangan',      'perlu'),
 (11, '影響',   'えいきょう', 2, 'ảnh hưởng', 'influence',     '影响', '影響', '영향',     'impluwensiya',   'pengaruh'),
 (12, '参加',   'さんか',   2, 'tham gia',    'participation', '参加', '參加', '참가',     'paglahok',       'partisipasi'),
 (13, '確認',   'かくにん', 2, 'xác nhận',    'confirmation',  '确认', '確認', '확인',     'kumpirmasyon',   'konfirmasi'),
 (14, '把握',   'はあく',   1, 'nắm bắt',     'grasp',         '掌握', '掌握', '파악',     'pag-unawa',      'memahami'),
 (15, '懸念',   'けねん',   1, 'lo ngại',     'concern',       '担心', '擔心', '우려',     'pag-aalala',     'kekhawatiran'),
 (16, '妥協',   'だきょう', 1, 'thỏa hiệp',   'compromise',    '妥协', '妥協', '타협',     'kompromiso',     'kompromi');
INSERT INTO word    SELECT id, word, phonetic, vi,  level, 0 FROM w;
INSERT INTO word_en SELECT id, word, phonetic, en,  level, 0 FROM w;
INSERT INTO word_cn SELECT id, word, phonetic, cn,  level, 0 FROM w;
INSERT INTO word_tw SELECT id, word, phonetic, tw,  level, 0 FROM w;
INSERT INTO word_ko SELECT id, word, phonetic, ko,  level, 0 FROM w;
INSERT INTO word_tl SELECT id, word, phonetic, tl,  level, 0 FROM w;
INSERT INTO word_id SELECT id, word, phonetic, idn, level, 0 FROM w;
DROP TABLE w;
PRAGMA user_version = 1;
