/*
 * Tests three utilities: ReflectionUtils property lookup in any letter case, ImageUtils thumbnails
 * that keep the aspect ratio, and MimeTypeUtils lookups by file name.
 */
package com.sap.sbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class UtilsTest {

    /**
     * The class is public static with a getter and setter pair, so reflection can find the bean
     * property userName.
     */
    public static class Bean {
        private String userName;
        public String getUserName() { return userName; }
        public void setUserName(String userName) { this.userName = userName; }
    }

    @Test
    public void reflectionUtilsFindsPropertiesIgnoringCase() throws Exception {
        Bean bean = new Bean();
        assertEquals(String.class, ReflectionUtils.getPropertyType(Bean.class, "USERNAME"));
        ReflectionUtils.getWriteMethod(Bean.class, "username").invoke(bean, "ann");
        assertEquals("ann", ReflectionUtils.getReadMethod(Bean.class, "userName").invoke(bean));
        assertEquals("userName", ReflectionUtils.getField(Bean.class, "USERNAME").getName());
        // A name that matches no property gives null rather than an exception.
        assertNull(ReflectionUtils.getReadMethod(Bean.class, "nothing"));
    }

    @Test
    public void thumbnailKeepsRatioWithTransparentPadding() throws Exception {
        BufferedImage source = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                source.setRGB(x, y, Color.RED.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(source, "png", png);

        // A 40x20 image fitted into 10x10 keeps its 2:1 ratio, so the red band is 10 wide and 5
        // high, with transparent rows above and below it. >>> 24 takes the alpha byte, which is 0
        // in the padding rows 0 and 9.
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(ImageUtils.getThumbnail(png.toByteArray(), 10, 10)));
        assertEquals(10, thumb.getWidth());
        assertEquals(10, thumb.getHeight());
        assertEquals(0, thumb.getRGB(5, 0) >>> 24);
        assertEquals(Color.RED.getRGB(), thumb.getRGB(5, 5));
        assertEquals(0, thumb.getRGB(5, 9) >>> 24);
    }

    @Test
    public void mimeTypeFromJdkThenTable() {
        assertEquals("image/png", MimeTypeUtils.getMimeType("a/b.png"));
        // The upper-case extension Pps still maps, so the lookup ignores case. A name with no
        // extension, or with an unknown one, gives null.
        assertEquals("application/vnd.ms-powerpoint", MimeTypeUtils.getMimeType("a/show.Pps"));
        assertEquals("audio/mpeg", MimeTypeUtils.getMimeType("song.mpa"));
        assertNull(MimeTypeUtils.getMimeType("README"));
        assertNull(MimeTypeUtils.getMimeType("a.unknown"));
    }
}
