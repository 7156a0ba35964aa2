-- Stands in for the dictionary database that the app downloads at first run from
-- https://data.dictapp.example/databases/<name>.db.zip (see utils/DownloadDBHelper.kt and SplashViewModel).
-- Each dictionary file (<name>.db: javn3, jaen, jacn, jatw, jako, japh, jaid) is this schema plus <name>.sql.
-- The table names are the same in every language. javi, vija, grammar and example are FTS4 tables because
-- the code searches them with MATCH; their id/favorite/seq/remember values are stored as integers.
-- example.content and example.trans hold a sentence's words as tokens, split by spaces (the screen drops them),
-- so that MATCH finds a word inside a sentence.
-- kanji is an ordinary table: ids are bound as text ("id = ?"), which matches only through INTEGER affinity.
CREATE VIRTUAL TABLE javi USING fts4(id, word, phonetic, mean, favorite, seq, opposite_word, synsets, han);
CREATE VIRTUAL TABLE vija USING fts4(id, word, mean, favorite);
CREATE VIRTUAL TABLE grammar USING fts4(id, struct, detail, level, struct_vi, favorite, remember, category);
CREATE VIRTUAL TABLE example USING fts4(id, content, mean, trans);
CREATE TABLE kanji (
  id INTEGER PRIMARY KEY,
  kanji TEXT,
  mean TEXT,
  level INTEGER,
  "on" TEXT,
  kun TEXT,
  img TEXT,
  detail TEXT,
  short TEXT,
  freq INTEGER,
  comp TEXT,
  stroke_count INTEGER,
  compDetail TEXT,
  examples TEXT,
  favorite INTEGER DEFAULT 0,
  remember INTEGER DEFAULT 0
);
CREATE INDEX kanji_kanji ON kanji(kanji);
CREATE INDEX kanji_level ON kanji(level);
PRAGMA user_version = 1;
