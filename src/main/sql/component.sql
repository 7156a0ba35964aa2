-- Source of assets/databases/component.db (RadicalDatabase, opened through SQLiteAssetHelper, version 1).
-- build/android-resources.sh turns it into target/generated-assets/databases/component.db.
-- radicals: every stroke group the radical sheet offers (1 … 7, and 8 = eight strokes or more).
-- radical_lookup.kanji holds kanji.id values of the dictionary databases (日 = 1, 本 = 2, 大 = 3).
CREATE TABLE radicals (id INTEGER PRIMARY KEY, radical TEXT, stroke_count INTEGER);
CREATE TABLE radical_lookup (radical INTEGER, kanji INTEGER);
CREATE INDEX radical_lookup_radical ON radical_lookup(radical);
INSERT INTO radicals(id, radical, stroke_count) VALUES
 (1, '一', 1), (2, '日', 4), (3, '木', 4), (4, '人', 2), (5, '門', 8),
 (6, '丨', 1), (7, '十', 2), (8, '大', 3), (9, '口', 3), (10, '田', 5),
 (11, '目', 5), (12, '糸', 6), (13, '竹', 6), (14, '言', 7), (15, '見', 7),
 (16, '金', 8), (17, '食', 9);
INSERT INTO radical_lookup(radical, kanji) VALUES
 (2, 1), (3, 2), (1, 2), (1, 3), (4, 3), (8, 3);
PRAGMA user_version = 1;
