package jp.melnerex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import jp.melnerex.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class BootTaskTest {
	private static final File SERVER_CONFIG = new File("stubs/server/data/share/config.json");
	private static final File SERVER_NEWS = new File("stubs/server/data/share/news_list.json");

	private Context _context;

	@Before
	public void setUp() throws Exception {
		Server.ensureRunning();
		_context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bootWithServerFillsUserIdSpotsAndNews() throws Exception {
		BootStatus status = new BootTask(_context).doInBackground();

		assertNotNull(status);
		assertNotNull(PrefActivity.getUserId(_context));
		JSONObject config = new JSONObject(new String(Files.readAllBytes(SERVER_CONFIG.toPath())));
		assertEquals(config.getString("latest_news_title"), status.getLatestNewsTitle());
		for (int i = 0; i < 4; i++) {
			assertEquals(String.valueOf(i + 1), status.getSpot(i).getID());
		}
		JSONObject news = new JSONObject(new String(Files.readAllBytes(SERVER_NEWS.toPath())));
		assertEquals(news.length(), status.getNewsNum());
		assertEquals(news.getJSONObject("1").getString("title"), findNews(status, 1).getTitle());
		assertArrayEquals(Files.readAllBytes(SERVER_CONFIG.toPath()), Util.readFile2Local(_context, ConnectManager.LOCAL_FILENAME_CONFIG));
		assertArrayEquals(Files.readAllBytes(SERVER_NEWS.toPath()), Util.readFile2Local(_context, ConnectManager.LOCAL_FILENAME_NEWS));
	}

	@Test
	public void bootWithoutServerUsesSavedThenRawCopies() throws Exception {
		BootStatus online = new BootTask(_context).doInBackground();
		Server.stop();
		try {
			BootStatus saved = new BootTask(_context).doInBackground();
			assertEquals(online.getLatestNewsTitle(), saved.getLatestNewsTitle());
			assertEquals(online.getNewsNum(), saved.getNewsNum());

			_context.getFileStreamPath(ConnectManager.LOCAL_FILENAME_CONFIG).delete();
			_context.getFileStreamPath(ConnectManager.LOCAL_FILENAME_NEWS).delete();
			BootStatus raw = new BootTask(_context).doInBackground();
			BootStatus rawConfig = ConnectManager.analyzeConfig(_context, new String(Util.readFile2Raw(_context, R.raw.config)));
			assertEquals(rawConfig.getLatestNewsTitle(), raw.getLatestNewsTitle());
			assertEquals(rawConfig.getSpotNum(), raw.getSpotNum());
			assertEquals(ConnectManager.analyzeNewsList(_context, new String(Util.readFile2Raw(_context, R.raw.news_list))).size(), raw.getNewsNum());
		} finally {
			Server.ensureRunning();
		}
	}

	@Test
	public void serverErrorStatusLeavesUserIdUnset() throws Exception {
		new URL("http://127.0.0.1/_standin/fail?path=/api/get_user_id.php&status=1").openStream().close();

		BootStatus status = new BootTask(_context).doInBackground();

		assertNotNull(status);
		assertNull(PrefActivity.getUserId(_context));
	}

	private static NewsItem findNews(BootStatus status, int id) {
		for (int i = 0; i < status.getNewsNum(); i++) {
			if (status.getNews(i).getId() == id) return status.getNews(i);
		}
		return null;
	}
}
