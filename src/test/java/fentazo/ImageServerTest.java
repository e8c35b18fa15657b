package fentazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageServerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ImageServer.main(new String[0]);
	}

	private static HttpURLConnection get(String path) throws Exception
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8888" + path).openConnection();
		connection.setUseCaches(false);
		return connection;
	}

	@Test
	public void rootReturnsPageThatLoadsNext() throws Exception
	{
		final HttpURLConnection connection = get("/");
		assertEquals(HttpURLConnection.HTTP_OK, connection.getResponseCode());
		assertTrue(connection.getContentType().startsWith("text/html"));
		try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8"))
		{
			assertTrue(body.useDelimiter("\\A").next().contains("<img src=\"next\">"));
		}
	}

	@Test
	public void unknownPathAnswersNotFound() throws Exception
	{
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, get("/nothing").getResponseCode());
	}
}
