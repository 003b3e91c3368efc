/*
 * POSTs form parameters to url and parses the response body as a JSON object or array, optionally
 * keeping each body in a file cache. A cache entry is a file named by the SHA-1 hex of url plus
 * parameters, holding the write time and the body. An entry is dropped when older than
 * cacheMaxAgeSeconds or unreadable. Callers set url, params and useCache on the shared instance
 * before calling a getter or refresh; with caching on, each of these first recomputes
 * cacheFileName, which the later write and delete reuse. Failures are swallowed and surface as
 * null results.
 */
package ir.pelravik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

final class CachedHttpFetcher {
    /**
     * Entry lifetime in seconds, compared against millisecond timestamps after multiplying by
     * 1000. It is 60 by default and 86400 after useDailyCache.
     */
    private long cacheMaxAgeSeconds;
    /**
     * Empty by default, so cache paths are "/" followed by the file name until setCacheDir is
     * called.
     */
    private String cacheDir;
    /**
     * Set by buildCacheFileName from the current url and params. The cache write in fetchRemote
     * and deleteCacheFile rely on a getter or refresh having computed it first.
     */
    private String cacheFileName;
    private int connectTimeout;
    private int readTimeout;
    private char[] hexDigits;
    boolean useCache;
    String cacheExtension;
    String url;
    List<NameValuePair> params;

    CachedHttpFetcher() {
        this.params = null;
        this.useCache = true;
        this.cacheDir = "";
        this.cacheExtension = "dat";
        this.cacheMaxAgeSeconds = 60;
        this.connectTimeout = 10000;
        this.readTimeout = 10000;
        hexDigits = "0123456789ABCDEF".toCharArray();
    }

    final CachedHttpFetcher setCacheDir(final String cacheDir) {
        // Creates any missing directories up front; the result of mkdirs is not checked.
        new File(cacheDir).mkdirs();
        this.cacheDir = cacheDir;
        return this;
    }

    final CachedHttpFetcher useDailyCache() {
        this.cacheMaxAgeSeconds = 86400;
        return this;
    }

    final CachedHttpFetcher setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
        this.connectTimeout = 20000;
        return this;
    }

    final CachedHttpFetcher setReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
        this.readTimeout = 20000;
        return this;
    }

    final JSONObject getJsonObject() {
        String responseString = null;
        if (this.useCache) {
            this.cacheFileName = this.buildCacheFileName();
            responseString = this.readCache();
        }
        if (responseString == null) {
            responseString = this.fetchRemote();
            // A failed fetch leaves responseString null, so parsing throws and null is returned,
            // the same as for an unparsable body.
            try {
                return new JSONObject(responseString);
            } catch (Exception ignored) {
                return null;
            }
        } else {
            try {
                return new JSONObject(responseString);
            } catch (Exception ignored) {
                // A cached body that no longer parses is deleted so the next call fetches again.
                // Because fetchRemote caches the body before it is parsed, an invalid response is
                // stored and then removed on the following read.
                if (this.useCache) {
                    this.deleteCacheFile();
                }
                return null;
            }
        }
    }

    final JSONArray getJsonArray() {
        String responseString = null;
        if (this.useCache) {
            this.cacheFileName = this.buildCacheFileName();
            responseString = this.readCache();
        }
        if (responseString == null) {
            responseString = this.fetchRemote();
            try {
                return new JSONArray(responseString);
            } catch (Exception ignored) {
                return null;
            }
        } else {
            try {
                return new JSONArray(responseString);
            } catch (Exception ignored) {
                if (this.useCache) {
                    this.deleteCacheFile();
                }
                return null;
            }
        }
    }

    /**
     * Fetches only when no valid cache entry exists. The body is discarded, so this just fills the
     * cache when useCache is on.
     */
    final void refresh() {
        String responseString = null;
        if (this.useCache) {
            this.cacheFileName = this.buildCacheFileName();
            responseString = this.readCache();
        }
        if (responseString == null) {
            this.fetchRemote();
        }
    }

    /**
     * Timeouts are in milliseconds. Any failure before the body is read returns null.
     */
    private String fetchRemote() {
        String responseString = null;
        InputStream responseStream;
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, this.connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, this.readTimeout);
            final HttpPost httpPost = new HttpPost(this.url);

            if (this.params != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(this.params));
            }
            responseStream = new DefaultHttpClient(httpParameters).execute(httpPost).getEntity().getContent();
            responseString = readStream(responseStream);
            // writeUTF throws for bodies over 65535 encoded bytes. That exception is caught, so
            // the body is still returned but no full entry is written, and the later read fails
            // and deletes the file.
            if (this.useCache) {
                // Cache entry: write time followed by the response body
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(new FileOutputStream(this.cacheDir + "/" + this.cacheFileName));
                    oos.writeLong(System.currentTimeMillis());
                    oos.writeUTF(responseString);
                } catch (Exception ignored) {
                } finally {
                    if (oos != null) {
                        try {
                            oos.flush();
                        } catch (IOException ignored) {
                        }
                        try {
                            oos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            return responseString;
        } catch (Exception ignored) {
            return responseString;
        }
    }

    /**
     * Parameters are appended as name then value, in list order, with no separators. For url "u"
     * and pairs a=1, b=2 the input is "ua1b2", which gives 40 hex characters plus ".dat".
     */
    private String buildCacheFileName() {
        String toHex = this.url;
        if (this.params != null) {
            for (final NameValuePair paramPair : this.params) {
                toHex = toHex + paramPair.getName() + paramPair.getValue();
            }
        }
        return this.sha1Hex(toHex) + "." + this.cacheExtension;
    }

    private String sha1Hex(final String toHex) {
        String result = null;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            final byte[] bytes = toHex.getBytes("UTF-8");
            mDigest.update(bytes, 0, bytes.length);
            final byte[] digested = mDigest.digest();
            final char[] dChars = new char[digested.length * 2];
            // Masking with 0xFF turns a negative byte into 0–255. For example, byte 0xA7 becomes
            // 167, whose high nibble 10 maps to 'A' and low nibble 7 maps to '7'.
            for (int i = 0; i < digested.length; ++i) {
                final int byteAsInt = digested[i] & 0xFF;
                dChars[i * 2] = this.hexDigits[byteAsInt >>> 4];
                dChars[i * 2 + 1] = this.hexDigits[byteAsInt & 0xF];
            }
            result = new String(dChars);
            return result;
        } catch (Exception ignored) {
            // On failure result is still null, which the caller concatenates into the file name
            // "null.dat".
            return result;
        }
    }

    private static String readStream(final InputStream is) {
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        try {
            String line;
            // readLine strips line terminators and each line gets "\n", so CRLF becomes LF and a
            // final newline is always added. An empty stream gives "".
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException ignored) {
            return sb.toString();
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void deleteCacheFile() {
        new File(this.cacheDir + "/" + this.cacheFileName).delete();
    }

    private String readCache() {
        ObjectInputStream ois = null;
        try {
            // A missing file throws here and goes to the catch, which deletes nothing and returns
            // null.
            ois = new ObjectInputStream(new FileInputStream(this.cacheDir + "/" + this.cacheFileName));
            final long timestamp = ois.readLong();
            // With the default 60 s, an entry written 61000 ms ago is expired and deleted.
            if (System.currentTimeMillis() - timestamp > this.cacheMaxAgeSeconds * 1000L) {
                new File(this.cacheDir + "/" + this.cacheFileName).delete();
                return null;
            }
            return ois.readUTF();
        } catch (Exception ignored) {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException ignored2) {
            }
            this.deleteCacheFile();
            return null;
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
