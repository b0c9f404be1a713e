/*
 * These tests check the mojo against a local HTTP server that records the query string of the last
 * request and replies with whatever body the test chose. Before each test a fresh repository is
 * made in the working directory, with a GitHub origin and one commit. Each test then runs the mojo
 * and checks either the exception it throws or the remote, branch reference and commit it
 * reported. The static fields answer and query are shared between the test thread and the server's
 * handler thread.
 */
package org.brilelio.mrpopo.mojos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Surefire runs these tests in target/test-repository, where the mojo finds the repository made here.
public class MrPopoMojoTest {

	private static final String REMOTE = "https://github.com/brilelio/demo.git";

	private static HttpServer server;
	private static String answer;
	private static String query;
	private Git git;
	private String commit;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which run reads back with
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			query = exchange.getRequestURI().getQuery();
			// The handler reads answer on every request, so each run call's response applies to
			// the requests that run makes.
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream os = exchange.getResponseBody();
			os.write(bytes);
			os.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void makeRepository() throws Exception {
		File dotGit = new File(".git");
		if (dotGit.exists()) {
			// Paths are deleted in reverse order so that children go before their directories,
			// since a directory that is not empty would not be deleted.
			Files.walk(dotGit.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		git = Git.init().setDirectory(new File(".")).setInitialBranch("main").call();
		setOrigin(REMOTE);
		commit = git.commit().setMessage("work").call().getName();
		// Resetting query means an assertion sees only this test's request and never one left by
		// an earlier test.
		query = null;
	}

	private void setOrigin(String url) throws Exception {
		StoredConfig config = git.getRepository().getConfig();
		config.setString("remote", "origin", "url", url);
		config.save();
	}

	private void run(String response) throws Exception {
		answer = response;
		MrPopoMojo mojo = new MrPopoMojo();
		mojo.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		mojo.execute();
	}

	@Test
	public void listedFilesFailTheBuild() throws Exception {
		assertThrows(MojoFailureException.class, () -> run("{files: [\"src/A.java\"]}"));
		// The request is recorded even though the build then fails, and its fields are joined with
		// a double ampersand.
		assertEquals("remote=" + REMOTE + "&&reference=refs/heads/main&&commit=" + commit, query);
	}

	@Test
	public void packedBranchRefIsRead() throws Exception {
		git.gc().call();
		// gc packs the branch into packed-refs, and this check proves that the loose ref file is
		// really gone before the mojo runs.
		assertFalse(new File(".git/refs/heads/main").exists());
		run("{files: []}");
		assertEquals("remote=" + REMOTE + "&&reference=refs/heads/main&&commit=" + commit, query);
	}

	@Test
	public void emptyOrAbsentListPasses() throws Exception {
		run("{files: []}");
		// A body with no files key must pass just as an empty list does.
		run("{}");
	}

	@Test
	public void detachedHeadFindsBranchThroughReflog() throws Exception {
		git.checkout().setCreateBranch(true).setName("topic").call();
		String topic = git.commit().setMessage("topic work").call().getName();
		// Checking out the commit id detaches HEAD, so the expected topic reference can come only
		// from the reflog.
		git.checkout().setName(topic).call();
		run("{files: []}");
		assertEquals("remote=" + REMOTE + "&&reference=refs/heads/topic&&commit=" + topic, query);
	}

	@Test(expected = MojoExecutionException.class)
	public void originOffGithubIsRefused() throws Exception {
		setOrigin("https://gitlab.com/brilelio/demo.git");
		run("{files: []}");
	}

	@Test(expected = MojoExecutionException.class)
	public void missingUrlIsRefused() throws Exception {
		// The url field is never set here, so the mojo has no service address to call.
		new MrPopoMojo().execute();
	}
}
