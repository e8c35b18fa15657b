/*
 * Starts the image server in-process once, then checks its HTTP answers on localhost port 8888.
 * The root page must embed the "next" image, each /next reply must be an uncached PNG showing a
 * green counter, two successive images must differ at one pixel, and unknown paths must give 404.
 */
package fentazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageServerTest
{
	/**
	 * Runs once before all tests, which expect a listener on port 8888 afterwards.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		ImageServer.main(new String[0]);
	}

	private static HttpURLConnection get(String path) throws Exception
	{
		return (HttpURLConnection) new URL("http://localhost:8888" + path).openConnection();
	}

	@Test
	public void rootReturnsPageThatLoadsNext() throws Exception
	{
		final HttpURLConnection connection = get("/");
		assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
		assertTrue(connection.getContentType().startsWith("text/html"));
		try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8"))
		{
			// The "\A" delimiter makes next() return the whole body as one token.
			assertTrue(body.useDelimiter("\\A").next().contains("<img src=\"next\">"));
		}
	}

	private static BufferedImage getNext() throws Exception
	{
		final HttpURLConnection connection = get("/next");
		assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
		assertEquals("image/png", connection.getContentType());
		assertTrue(connection.getHeaderField("Cache-Control").contains("no-store"));
		final BufferedImage image = ImageIO.read(connection.getInputStream());
		boolean counterDrawn = false;
		for (int x = 50; x < 300; x++)
		{
			for (int y = 10; y < 55; y++)
			{
				// Masking drops alpha, so any pure green pixel within x 50–299, y 10–54 counts.
				counterDrawn |= (image.getRGB(x, y) & 0xFFFFFF) == 0x00FF00;
			}
		}
		assertTrue("counter drawn in green", counterDrawn);
		return image;
	}

	@Test
	public void nextReturnsCountedImageNeverTheSameTwice() throws Exception
	{
		// Each getNext call is a separate request, and both images are compared at pixel (300,
		// 220).
		assertNotEquals(getNext().getRGB(300, 220), getNext().getRGB(300, 220));
	}

	@Test
	public void unknownPathAnswersNotFound() throws Exception
	{
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, get("/nothing").getResponseCode());
	}
}
