package fentazo;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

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
	public void unknownPathAnswersNotFound() throws Exception
	{
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, get("/nothing").getResponseCode());
	}
}
