CREATE VIRTUAL TABLE IF NOT EXISTS CategoryWords USING fts3 (word, category_id);
