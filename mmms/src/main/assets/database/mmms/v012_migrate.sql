ALTER TABLE downloadedtracks ADD COLUMN numberOfTracks INTEGER;
ALTER TABLE downloadedtracks ADD COLUMN priceString TEXT;
ALTER TABLE downloadedtracks ADD COLUMN collectionId INTEGER;
