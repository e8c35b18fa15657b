/*
 * Runs an embedded Jetty server on port 8888 with one servlet mapped to every path. The root path
 * returns an HTML page read from the classpath. /next returns a randomly chosen JPEG, with a green
 * request counter drawn on it, encoded as PNG. Any other path gets 404. The servlet stores the
 * last image index under its own lock so that two picks in a row differ, while a static atomic
 * counter numbers the images.
 */
package fentazo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ImageServer
{
	/**
	 * Picks fall in 1..7, and each index i is loaded as the resource named i.jpg.
	 */
	private static final int NUMBER_OF_IMAGES = 7;
	/**
	 * Static, so numbering is shared by all servlet instances; the first image shows #00000.
	 */
	private static final AtomicLong s_globalCounter = new AtomicLong();
	
	public static void main(String[] args) throws Exception
	{
		final Server server = new Server();

		ServerConnector connector = new ServerConnector(server);
		connector.setPort(8888);
		server.addConnector(connector);

		ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);

		contextHandler.setContextPath("/");

		ServletHolder servletHolder = contextHandler.addServlet(ImageServlet.class, "/*");
		servletHolder.setInitOrder(1);

		server.setHandler(contextHandler);
		// main does not join the server, so it returns right after start.
		server.start();
	}

	public static class ImageServlet extends HttpServlet
	{
		private static final long serialVersionUID = 1L;
		private final Random m_random = new Random();
		private final DateTimeFormatter m_dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
		/**
		 * Picks are never 0, so the first /next request can return any image.
		 */
		private int m_previousIndex = 0;
		
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
		{
			System.out.println("\n" + m_dateFormat.format(LocalDateTime.now()) + ": " + req.getMethod() + " " + req.getRequestURI());
			if ("/".equals(req.getPathInfo()))
			{
				resp.setStatus(HttpServletResponse.SC_OK);
				resp.setContentType("text/html");
				resp.setHeader("Cache-Control", "private, no-store, no-cache, max-age=0, must-revalidate");

				try (InputStream inputStream = ImageServer.class.getResourceAsStream("index.html"))
				{
					final byte[] buffer = new byte[1024];
					int datasize;
					// Copies the page in 1 KB chunks until read returns -1.
					while ((datasize = inputStream.read(buffer, 0, buffer.length)) != -1)
					{
						resp.getOutputStream().write(buffer, 0, datasize);
					}
				}
				System.out.println("Returned index file");
			}
			else if ("/next".equals(req.getPathInfo()))
			{
				final long updateTime = new Date().getTime();
				
				int i;
				
				// pick an image different from the one served last time
				synchronized (this)
				{
					// nextInt(7) gives 0..6, so i is 1..7; each try differs from the last index
					// with probability 6/7.
					do
					{
						i = m_random.nextInt(NUMBER_OF_IMAGES) + 1;
					}
					while (0 == i || i == m_previousIndex);
					
					m_previousIndex = i;
				}
				
				final String imageName = i + ".jpg";
				// For example, a counter value of 42 becomes "#00042".
				final String counter = "#" + String.format("%05d", s_globalCounter.getAndIncrement());
				
				// Images are loaded as 1.jpg .. NUMBER_OF_IMAGES.jpg from the fentazo package
				// on the classpath.
				final BufferedImage image = ImageIO.read(ImageServer.class.getResource(imageName));
				// The image is read fresh on each request, so the drawing never builds up across
				// responses.
				final Graphics graphics = image.getGraphics();

				final Font font = new Font("Monospaced", Font.BOLD, 40);

				graphics.setFont(font);
				graphics.setColor(Color.GREEN);

				graphics.drawString(counter, 50, 50);

				graphics.dispose();

				resp.setStatus(HttpServletResponse.SC_OK);
				resp.setContentType("image/png");
				resp.setHeader("Cache-Control", "private, no-store, no-cache, max-age=0, must-revalidate");
				// Each response carries this request's millisecond timestamp as its validator.
				resp.setHeader("Etag", updateTime + "");
				resp.setHeader("Pragma", "no-cache");
				resp.setDateHeader("Last-Modified", updateTime);

				// Always encoded as PNG to match the content type, even though the source is JPEG.
				ImageIO.write(image, "png", resp.getOutputStream());

				System.out.println("[" + counter + "] Returned random image: " + imageName);
			}
			else
			{
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				System.out.println("NOT FOUND");
			}
		}
	}
}
