ALTER TABLE downloadedtracks ADD COLUMN trackNumber INTEGER;
ALTER TABLE downloadedtracks ADD COLUMN albumArtist TEXT;
ALTER TABLE downloadedtracks ADD COLUMN albumTitle TEXT;
