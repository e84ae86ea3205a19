ALTER TABLE downloadedtracks ADD COLUMN remainingLicenses INTEGER;
