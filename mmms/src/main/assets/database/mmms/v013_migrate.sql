ALTER TABLE downloadedtracks ADD COLUMN albumPurchasable INTEGER;
