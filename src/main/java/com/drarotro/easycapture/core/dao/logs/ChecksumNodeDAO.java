package com.drarotro.easycapture.core.dao.logs;

/**
 * Logs are stored without a checksum chain; no job reads or writes one.
 */
public interface ChecksumNodeDAO {
}
