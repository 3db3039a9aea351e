/*
 * Extracts the nonce from a Knox attestation result blob. The constructor parses at once: parse
 * reads a header (a result code, a length-prefixed error message, a version byte and a two-byte
 * data size) and passes the data section to parseData, which scans type-length-value records until
 * it finds the nonce record. Any failure is logged and leaves the nonce null, which is also what
 * getNonce returns for a null blob.
 */
package com.telravio.directcontrol.knox.attestation;

import com.telravio.agent.samsung.utils.IOUtils;
import com.telravio.agent.samsung.utils.LogUtil;

import java.io.ByteArrayInputStream;

import org.spongycastle.util.encoders.Hex;

public class AttestationData {
    private static final String TAG = "AttestationResult";
    private String mNonce;

    public AttestationData(byte[] blobData){
        if(blobData != null) {
            parse(blobData);
        }
    }

    public String getNonce(){
        return mNonce;
    }

    private void parse(byte[] blobData) {
        ByteArrayInputStream stream = null;
        try {
            stream = new ByteArrayInputStream(blobData);

            // If the blob ends early these reads return -1, the size read below also gives -1, and
            // no data is parsed.
            int existCode = stream.read();
            int errorStrLen = stream.read();
            //error msg
            stream.skip(errorStrLen);
            final int version = stream.read();
            LogUtil.debug(TAG, "existCode: " + existCode + " version: " + version);
            final int sizeOfData = readTwoByte(stream);
            if (sizeOfData > 0) {
                byte[] data = new byte[sizeOfData];
                stream.read(data, 0, sizeOfData);
                parseData(data);
            }

        } catch (Exception e) {
            LogUtil.error(TAG, "parse", e);
        }
        IOUtils.closeSilently(stream);
    }

    private void parseData(byte[] data) {
        if (data == null) {
            LogUtil.warning(TAG, "data is null");
            return;
        }

        ByteArrayInputStream dataStream = null;
        try {
            dataStream = new ByteArrayInputStream(data);
            int type = 0;
            int len = 0;
            // Each record is one type byte, then a two-byte big-endian length, then that many
            // value bytes; records of any other type are skipped whole.
            while (((type = dataStream.read()) != -1)) {
                len = readTwoByte(dataStream);
                if (len < 0) {
                    LogUtil.warning(TAG, "Format incorrect. " + len);
                    break;
                }

                // type 3 holds the nonce
                if (type == 3) {
                    byte[] nonce = new byte[len];
                    dataStream.read(nonce, 0, len); //byte array
                    // Hex.toHexString writes two lower-case digits per byte, e.g. bytes 0x0A 0xFF
                    // become "0aff".
                    mNonce = (Hex.toHexString(nonce)); //convert byte array to String
                    break;
                }
                dataStream.skip(len);
            }

        } catch (Exception e) {
            LogUtil.warning(TAG, "parseData", e);
        }
        IOUtils.closeSilently(dataStream);
    }

    private int readTwoByte(ByteArrayInputStream stream) {
        final int higherByte = stream.read();
        final int lowerByte = stream.read();
        if (higherByte == -1 || lowerByte == -1) {
            return -1;
        }
        // Big-endian: bytes 0x01 then 0x2C give 256 + 44 = 300. The result is 0 to 65535, or -1 if
        // either byte is missing.
        return (higherByte & 0x0FF) << 8 | (lowerByte & 0x0FF);
    }

}
