package matrix.mobile.vcs.git

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask
import java.io.File

open class GitClone : DefaultTask() {

    companion object {

        /**
         * creates empty local git repository and clones remote git repository
         *
         * @param destPath destination path to local git repository
         * @param gitURL URL of remote git repository
         * @param id user id of remote git repository
         * @param pin pin/password of remote git repository
         */
        @Throws(GitAPIException::class)
        fun clone(destPath: String, gitURL: String, id: String? = null, pin: String? = null) {
            val cloneCommand = Git.cloneRepository()
            // A non-bare clone is requested, so the files are checked out into destPath.
            cloneCommand.setBare(false).setDirectory(File(destPath)).setURI(gitURL)
            // Credentials are set only when both id and pin are given; otherwise the clone runs
            // without them.
            if (id != null && pin != null) {
                cloneCommand.setCredentialsProvider(UsernamePasswordCredentialsProvider(id, pin))
            }
            try {
                // The target directory must be absent or empty, or the clone fails. The returned
                // repository is closed once the files are checked out.
                cloneCommand.call().close()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            }
        }
    }

}
