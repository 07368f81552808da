package com.sap.sbo.mailer.util;

import com.sap.sbo.od.sld.SldClientOD;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a Windows share path to a file under a local CIFS mount, mounting the share if it is
 * not mounted yet.
 */
public class NetworkFileUtils {
    private static final Logger logger = LoggerFactory.getLogger(CMDUtils.class);
    private static final Random RAND = new SecureRandom();
    private static final int RANDNUM = 16;


    /**
     * In hosting mode the path must contain the shared-folder root, or nothing is returned. The
     * second attempt toggles a trailing backslash on the root. The result may be null.
     */
    public static File getNetworkFile(String filePath) throws IOException {
        File file = null;
        if (DeploymentMode.INSTANCE.isHosting()) {
            String rootUri = SldClientOD.INSTANCE.getSharedFolder();

            String filename = StringUtils.substringAfter(filePath, rootUri);
            if (StringUtils.isNotBlank(filename)) {
                file = getNetworkFile(rootUri, filename);
                if (file == null || !file.exists()) {
                    if (rootUri.endsWith("\\")) {
                        file = getNetworkFile(rootUri.substring(0, rootUri.length() - 1), filename);
                    } else {
                        file = getNetworkFile(rootUri + "\\", filename);
                    }
                }
            }
        } else {
            // split a share path like "\\server\share\file" into share directory and file name
            int idx = StringUtils.lastIndexOf(filePath, "\\");
            // Needs a backslash after the first character; otherwise the result is null.
            // For example, "\\srv\share\a.pdf" splits into "\\srv\share" and "a.pdf".
            if (idx > 0) {
                String winsharedir = filePath.substring(0, idx);
                String filename = filePath.substring(idx + 1);
                file = getNetworkFile(winsharedir, filename);
            }
        }

        return file;
    }


    public static File getNetworkFile(String winsharedir, String filename) throws IOException {
        String mountpath = null;

        // mount lists sources with forward slashes, so "\\srv\share" is searched as "//srv/share".
        String sharedir = winsharedir.replace("\\", "/");
        filename = filename.replace("\\", "/");
        // mount lines read "<source> on <dir> type <fs> ...". The " on " suffix keeps
        // "//srv/share" from matching "//srv/share2".
        String prefix = sharedir + " on ";
        String result = CMDUtils.runCmd(0, "bash", "-c", "mount|grep -i " + shellQuote(prefix));
        boolean find = false;

        if (result != null) {
            logger.info("result: " + result);
            String[] paths = result.split("\n");
            for (String path : paths) {
                logger.info("path: " + path);
                logger.info("prefix: " + prefix);

                // grep -i matches anywhere in a line and ignores case, so the comparison here also
                // ignores case but requires the prefix at the start of the line.
                boolean isPrefixMatch = path.toLowerCase().startsWith(prefix.toLowerCase());
                logger.info("path and prefix is match or not: " + isPrefixMatch);
                if (isPrefixMatch) {
                    // The mount point is the text between the prefix and " type ".
                    // A line such as "//srv/share on /mnt/x type cifs (...)" yields "/mnt/x".
                    mountpath = path.substring(prefix.length(), path.indexOf(" type ", prefix.length()));
                    logger.info("already mount: " + mountpath);
                    find = true;
                    break;
                }
            }
        }

        if (!find) {
            // Fixed prefix + hex of the share's hash + one hex digit (0 to f): a hash of 0x1a2b
            // with a draw of 7 gives "/mnt/sboattachments1a2b7".
            mountpath = "/mnt/sboattachments" + Integer.toHexString(sharedir.hashCode()) + Integer.toHexString(RAND.nextInt(RANDNUM));
            // The returned File points into it whether or not the mount succeeded.
            logger.info("mount to: " + mountpath);
            CMDUtils.runCmd(1, "bash", "-c", "mkdir " + shellQuote(mountpath));
            CMDUtils.runCmd(2, "bash", "-c", "mount -t cifs -o passwd= " + shellQuote(sharedir) + " " + shellQuote(mountpath));
        }

        return new File(mountpath, filename);
    }

    // wrap a value in single quotes so bash passes it as one literal argument
    private static String shellQuote(String value) {
        // Each ' becomes '\'' so it survives inside the quotes: a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
