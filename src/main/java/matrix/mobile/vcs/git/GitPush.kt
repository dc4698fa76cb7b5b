package matrix.mobile.vcs.git

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.gradle.api.DefaultTask
import java.io.File

open class GitPush : DefaultTask() {

    companion object {

        /**
         * return Git object of repository specified by [destPath] argument
         *
         * @param destPath : path of repository
         * @return Git object of repository
         */
        private fun getGitObj(destPath: String): Git {
            return Git.open(File(destPath))
        }

        /**
         * pushes all the local branches to the remote git repository
         *
         * @param destPath destination path to local git repository
         * @param id user id of remote git repository
         * @param pin pin/password of remote git repository
         */
        @Throws(GitAPIException::class)
        fun pushAll(destPath: String, id: String? = null, pin: String? = null) {
            try {
                /** Now use the command to push all branches to remote git repository */
                getGitObj(destPath).use { git ->
                    val pushCommand = git.push().setPushAll()
                    // Credentials are set only when both id and pin are given; otherwise the push
                    // runs without them.
                    if (id != null && pin != null) {
                        pushCommand.setCredentialsProvider(
                            UsernamePasswordCredentialsProvider(
                                id,
                                pin
                            )
                        )
                    }
                    pushCommand.call()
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
