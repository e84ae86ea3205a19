ALTER TABLE downloadedtracks ADD COLUMN remotefileUri TEXT;
ALTER TABLE downloadedtracks ADD COLUMN downloadStartDate INTEGER;
