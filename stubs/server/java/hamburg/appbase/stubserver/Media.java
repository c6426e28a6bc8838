// A replacement of the app's server for this machine: media. POST .../media takes FileUploader's
// multipart body and answers {"error":false,"ticketId":..}; GET .../media/<name> serves stored bytes.
// Placeholder pictures (default user picture, airline logos) are small JPEGs made here.
package hamburg.appbase.stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class Media {
	private Media() {}

	/** A 64x64 JPEG of one colour with a lighter disc, for default pictures and logos (no AWT drawing needed). */
	static byte[] placeholderJpeg(int rgb) {
		try {
			BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int light = new Color(rgb).brighter().getRGB();
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 64; y++) im.setRGB(x, y, (x - 32) * (x - 32) + (y - 32) * (y - 32) < 256 ? light : rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) { throw new IllegalStateException(e); }
	}

	/** The bytes of the part named "media" in a multipart body (boundary from the Content-Type), or the whole body. */
	static byte[] filePart(String contentType, byte[] body) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) return body;
		String boundary = contentType.substring(b + 9).replace("\"", "").trim();
		byte[] text = body;
		int disposition = indexOf(text, "name=\"media\"".getBytes(StandardCharsets.ISO_8859_1), 0);
		if (disposition < 0) return body;
		int start = indexOf(text, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), disposition);
		if (start < 0) return body;
		start += 4;
		int end = indexOf(text, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
		if (end < 0) end = text.length;
		byte[] out = new byte[end - start];
		System.arraycopy(text, start, out, 0, out.length);
		return out;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i + needle.length <= hay.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** POST /media: stores the file, answers the ticket the other calls consume. */
	static String upload(Store store, String contentType, byte[] body) {
		byte[] file = filePart(contentType, body);
		synchronized (store) {
			return Json.obj("error", false, "ticketId", store.newTicket(file)).toString();
		}
	}

	/** GET .../media/<name>: the stored bytes, or null. */
	static byte[] file(Store store, String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		synchronized (store) { return store.files.get(name); }
	}
}
