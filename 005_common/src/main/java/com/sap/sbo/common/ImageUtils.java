/*
 * Scales an encoded image to a fixed width and height, re-encodes it in a chosen format and
 * returns the new bytes. Three overloads supply "png" and/or ratio preservation and delegate to
 * the five-argument method. That method decodes with ImageIO, draws onto a fresh canvas and writes
 * it back out. When the ratio is kept, the image is fitted by its larger scale factor and centred,
 * and the leftover band is painted white.
 */
package com.sap.sbo.common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 
 * @describe: 图片常用操作
 */
public class ImageUtils {

    /**
     * 获取指定长宽的缩略图(默认png)
     * 
     * @param rawImage
     * @param width
     * @param height
     * @return
     * @throws IOException
     */
    public static byte[] getThumbnail(byte[] rawImage, int width, int height) throws IOException {
        return getThumbnail(rawImage, width, height, "png", true);
    }

    /**
     * 获取指定长宽和格式的缩略图
     * 
     * @param rawImage
     * @param width
     * @param height
     * @param format
     *            "png", "jpeg", "jpg", "gif", "bmp"
     * @return
     * @throws IOException
     */
    public static byte[] getThumbnail(byte[] rawImage, int width, int height, String format) throws IOException {
        return getThumbnail(rawImage, width, height, format, true);
    }

    /**
     * 获取指定长宽的缩略图(默认png)
     * 
     * @param rawImage
     * @param width
     * @param height
     * @param fixWHR
     *            是否维持宽高比例
     * @return
     * @throws IOException
     */
    public static byte[] getThumbnail(byte[] rawImage, int width, int height, boolean fixWHR) throws IOException {
        return getThumbnail(rawImage, width, height, "png", fixWHR);
    }

    /**
     * 获取指定长宽和格式的缩略图
     * 
     * @param rawImage
     * @param width
     * @param height
     * @param format
     *            "png", "jpeg", "jpg", "gif", "bmp"
     * @param fixWHR
     *            是否维持宽高比例
     * @return
     * @throws IOException
     */
    public static byte[] getThumbnail(byte[] rawImage, int width, int height, //
            String format, boolean fixWHR) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(rawImage));
        BufferedImage img = null;
        // png gets an alpha-capable canvas so the padding can be transparent; the other listed
        // formats get an opaque RGB canvas.
        if (format.equals("png")) { // png
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        } else if (format.equals("jpeg") || format.equals("jpg") //
                || format.equals("gif") || format.equals("bmp")) {
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g = (Graphics2D) img.getGraphics();
        if (fixWHR) {
            int w = image.getWidth(), h = image.getHeight();
            // These are the source-to-target scale factors per axis; the larger one decides which
            // side fills the canvas.
            double wr = (double)w / (double)width, hr = (double)h / (double)height;
            if (wr == hr) {
                g.drawImage(image, 0, 0, width, height, null); // 长宽均放大或缩小
            } else if (wr > hr) {
                // 以宽为基准,按比例修改高度
                int padding = (int)((height - h / wr) / 2);
                // For example, a 400x200 source into 100x100 gives wr 4 and hr 2, so the image is
                // 50 high and padding is (100 - 50) / 2 = 25. The fill is white, with zero alpha
                // on the png canvas and full alpha otherwise.
                g.setColor(new Color(1.0f, 1.0f, 1.0f, img.getColorModel().hasAlpha() ? 0f : 1f));
                g.fillRect(0, 0, width, height);
                // The height shrinks by twice the padding to keep the image centred. Because
                // padding is truncated, a 101-high canvas with a 50-high image gets padding 25 and
                // a drawn height of 51.
                g.drawImage(image, 0, padding, width, height - (padding << 1), null);
            } else {
                // 以高度为基准
                int padding = (int)((width - w / hr) / 2);
                // In the mirror case, height fills the canvas and the width is padded left and
                // right by the same rule.
                g.setColor(new Color(1.0f, 1.0f, 1.0f, img.getColorModel().hasAlpha() ? 0f : 1f));
                g.fillRect(0, 0, width, height);
                g.drawImage(image, padding, 0, width - (padding << 1), height, null);
            }
        } else {
            g.drawImage(image, 0, 0, width, height, null);
        }
        g.dispose();
        g = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ImageIO picks the writer by the format name, and the byte array holds the complete
        // encoded file.
        ImageIO.write(img, format, baos);
        img.flush();
        img = null;
        return baos.toByteArray();
    }
}
