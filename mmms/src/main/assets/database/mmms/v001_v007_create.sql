DROP TABLE IF EXISTS downloadedtracks;
CREATE TABLE downloadedtracks (
    _id INTEGER PRIMARY KEY,
    articleId INTEGER,
    artist TEXT,
    state TEXT,
    title TEXT,
    duration INTEGER,
    thumbnailUrl TEXT,
    type TEXT,
    purchaseDate INTEGER,
    localfileUri TEXT
);
