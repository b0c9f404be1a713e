/*
 * Queries a remote service about the current Git checkout and fails the Maven build when that
 * service lists files in its reply. The goal reads three values from the working directory: the
 * HEAD commit id from the .git files, the branch reference through JGit, and the GitHub URL of
 * origin. It sends them as query parameters to the configured url and parses the JSON reply. Every
 * lookup uses paths relative to the current directory, so the goal must run from the repository
 * root.
 */
package org.brilelio.mrpopo.mojos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.ReflogEntry;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

@Mojo(name = "mrpopo")
public class MrPopoMojo extends AbstractMojo {

	/**
	 * Base address of the service; execute rejects null here and appends the query string to this
	 * field in place.
	 */
	@Parameter
	protected String url = null;

	/**
	 * A detached HEAD holds the commit id itself, while "ref: refs/heads/main" is followed to the
	 * loose ref file or to packed-refs.
	 */
	public String getCommit() throws MojoExecutionException, MojoFailureException {
		String commit = null;

		File head = new File(".git", "HEAD");
		FileReader reader = null;
		BufferedReader br = null;

		if (!head.exists()) {
			throw new MojoExecutionException("This is not a Git repository");
		}
		try {

			reader = new FileReader(head);
			br = new BufferedReader(reader);
			String line = br.readLine();
			// For "ref: refs/heads/main" the colon is at index 3, so refName becomes
			// "refs/heads/main"; a line with no colon is already a commit id.
			int index = line.indexOf(":");
			if (index == -1) {
				commit = line;
			} else {
				String refName = line.substring(index + 1).trim();
				// The ref path after the colon is resolved under .git, so a branch like
				// refs/heads/main is read from .git/refs/heads/main; a packed ref (after git gc, or
				// in some clones) has no file of its own and is the "<id> <name>" line of
				// .git/packed-refs.
				File ref = new File(".git", refName);
				boolean packed = !ref.exists();
				BufferedReader refReader = new BufferedReader(new FileReader(packed ? new File(".git", "packed-refs") : ref));
				try {
					commit = refReader.readLine().trim();
					// In packed-refs, lines are skipped until one ends with " refs/heads/main",
					// and split keeps the leading id; a loose ref file holds only the id, which
					// split leaves unchanged. If no line matches, readLine returns null and trim
					// throws.
					while (packed && !commit.endsWith(" " + refName)) {
						commit = refReader.readLine().trim();
					}
					commit = commit.split(" ")[0];
				} finally {
					refReader.close();
				}

			}

		
		} catch (Exception e) {
			// Any failure in reading, such as an empty HEAD that makes line null, is wrapped here.
			throw new MojoExecutionException("Error reading the .git/logs/HEAD file", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					throw new MojoExecutionException("Error closing the buffer", e);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new MojoExecutionException("Error closing the reader", e);
				}
			}
		}
		return commit;
	}

	public String getReference() throws MojoExecutionException, MojoFailureException {
		File gitWorkDir = new File(".");
		String reference = null;
		try {
			Git git = Git.open(gitWorkDir);
			Repository repo = git.getRepository();
			// getFullBranch returns "refs/heads/..." on a branch but a bare commit id when HEAD is
			// detached, which is then matched to a branch.
			String branch = repo.getFullBranch();
			if (branch.startsWith("ref")) {
				reference = branch;
			} else {
				reference = getRefFromCommit(branch);
			}
			git.close();
		} catch (IOException e) {
			throw new MojoExecutionException("Error resolving the branch ", e);
		}

		return reference;
	}
	
    /**
     * Returns the first local branch, in map iteration order, whose last reflog entry moved it to
     * the resolved commit, or an empty string when none matches.
     */
    public String getRefFromCommit(String commit) throws IOException {
        File gitWorkDir = new File(".");

        Git git = Git.open(gitWorkDir);
        Repository repo = git.getRepository();

        Map<String, Ref> references = repo.getAllRefs();
        ObjectId object = repo.resolve(commit);
        Iterator<String> it = references.keySet().iterator();
        boolean found = false;
        String reference = "";
        while (it.hasNext() && !found) {
            String ref = it.next();
            if (ref.startsWith("refs/heads")) {
                ReflogEntry last = repo.getReflogReader(ref).getLastEntry();
                // Branches without a reflog yield null here and are skipped.
                found = last != null && last.getNewId().equals(object);
                if (found) {
                    reference = ref;
                }
            }
        }
        git.close();
        return reference;
    }

	public String getRemote() throws MojoExecutionException, MojoFailureException {
		File gitWorkDir = new File(".");

		String url = null;
		StoredConfig config = null;
		try {
			Git git = Git.open(gitWorkDir);

			Repository repo = git.getRepository();

			config = repo.getConfig();
			git.close();
		} catch (IOException e) {
			throw new MojoExecutionException("Error resolving the branch ", e);
		}

		url = config.getString("remote", "origin", "url");

		// A missing origin url maps to -1, so it fails the same way as a non-GitHub address.
		int index = url == null ? -1 : url.indexOf("github.com");

		if (index == -1) {
			throw new MojoExecutionException("The url must belong to Github");
		}
		return url;

	}

	/**
	 * Field names may be unquoted in the reply. The result is true only when "files" is a
	 * non-empty array. For example, {files:["A.java"]} logs A.java between separator lines and
	 * returns true, while an empty or absent list returns false.
	 */
	public boolean conventionsApplied(InputStream is) throws IOException {

		boolean conventionsApplied = false;

		ObjectMapper mapper = new ObjectMapper();

		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		JsonNode response = mapper.readTree(is);
		JsonNode files = response.get("files");
		if (files != null && files.isArray()) {
			Iterator<JsonNode> it = files.getElements();
			conventionsApplied = it.hasNext();

			if (conventionsApplied) {
				System.out.println("=====================================");
			}

			while (it.hasNext()) {
				getLog().info(it.next().asText());
			}

			if (conventionsApplied) {
				System.out.println("=====================================");
			}
		}

		return conventionsApplied;
	}

	public void execute() throws MojoExecutionException, MojoFailureException {
		if (url == null) {
			throw new MojoExecutionException("The url parameter is null");
		}

		String reference = getReference();
		String remote = getRemote();
		String commit = getCommit();

		InputStream is = null;

		boolean conventionsApplied = false;

		String fullURL = url += ("?remote=" + remote);
		fullURL += ("&&reference=" + reference);
		fullURL += ("&&commit=" + commit);

		try {
			URL address = new URL(fullURL);
			is = address.openStream();

			conventionsApplied = conventionsApplied(is);

		} catch (Exception e) {
			throw new MojoExecutionException("Error reading the mrpopo response", e);
		} finally {

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					throw new MojoExecutionException("Error closing the input stream", e);
				}
			}
		}
		// Listed files end in a MojoFailureException, a build failure, unlike the
		// MojoExecutionException used for I/O errors.
		if (conventionsApplied) {
			throw new MojoFailureException("There are conventions violated. The next build will be automatically fixed");
		}
	}
}
