package matrix.mobile.vcs.git

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask
import java.io.File

open class GitPull : DefaultTask() {

    companion object {

        /**
         * return Git object of repository specified by [destPath] argument
         *
         * @param destPath : path of repository
         *
         * @return Git object of repository
         */
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }


        /**
         * pulls the latest version of remote git repository to the local git repository
         *
         * @param destPath destination path to local git repository
         * @param id user id of remote git repository
         * @param pin pin/password of remote git repository
         */
        @Throws(GitAPIException::class)
        fun pull(destPath: String, id: String? = null, pin: String? = null) {
            try {
                getGitObj(destPath).use { git ->
                    val pullCommand = git.pull()
                    // Credentials are set only when both id and pin are given, so a partial pair
                    // pulls without them.
                    if (id != null && pin != null) {
                        pullCommand.setCredentialsProvider(UsernamePasswordCredentialsProvider(id, pin))
                    }
                    // The pull fetches and then merges into the current branch.
                    pullCommand.call()
                }
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                // The error is rethrown after printing so the caller still sees the failure.
                throw e
            }
        }

    }

}
