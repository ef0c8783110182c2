/*
 * Stand-in for a network printer and scanner (a device these machines lack): the JPEG page its scanner sends, drawn
 * at the size the scan asked for, from the image named by the setting scan.image or, without one, a test pattern
 * (a grid, a colour band and one dark square per page number). Only shapes are drawn, so no fonts are needed.
 */
package stubs.printer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Renders one scanned page as JPEG bytes: page() sets headless mode if unset, fills a white gray
 * or RGB image of the asked size, then draws either the test pattern (grid, gradient band, one
 * dark square per page number, red circle) or the file at imagePath, scaled to fit and centred
 * with its aspect ratio kept, and encodes it at the given JPEG quality; an unreadable file or a
 * failed encoding throws IllegalStateException.
 */
final class ScanImages {
    private ScanImages() {
    }

    static byte[] page(int width, int height, boolean gray, int pageNumber, String imagePath, float quality) {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage page = new BufferedImage(width, height,
                gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            if (imagePath.isEmpty()) {
                pattern(g, width, height, pageNumber);
            } else {
                picture(g, width, height, imagePath);
            }
        } finally {
            g.dispose();
        }
        return jpeg(page, quality);
    }

    private static void pattern(Graphics2D g, int width, int height, int pageNumber) {
        int step = Math.max(10, width / 25);
        g.setColor(new Color(0xDDDDDD));
        for (int x = 0; x < width; x += step) {
            g.drawLine(x, 0, x, height);
        }
        for (int y = 0; y < height; y += step) {
            g.drawLine(0, y, width, y);
        }
        int band = height / 8;
        g.setPaint(new GradientPaint(0, 0, new Color(0x2060C0), width, 0, new Color(0xF0A030)));
        g.fillRect(step, step, width - 2 * step, band);
        g.setColor(new Color(0x202020));
        for (int i = 0; i < pageNumber; i++) {
            g.fillRect(step + i * 2 * step, 2 * step + band, step, step);
        }
        g.setColor(new Color(0xC03030));
        g.fillOval(width / 4, height / 3, width / 2, width / 2);
    }

    private static void picture(Graphics2D g, int width, int height, String path) {
        BufferedImage source;
        try {
            source = ImageIO.read(new File(path));
        } catch (IOException e) {
            source = null;
        }
        if (source == null) {
            throw new IllegalStateException("printer setting scan.image: cannot read " + path);
        }
        double scale = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
        int w = (int) Math.round(source.getWidth() * scale);
        int h = (int) Math.round(source.getHeight() * scale);
        g.drawImage(source, (width - w) / 2, (height - h) / 2, w, h, null);
    }

    private static byte[] jpeg(BufferedImage image, float quality) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode a scanned page", e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
