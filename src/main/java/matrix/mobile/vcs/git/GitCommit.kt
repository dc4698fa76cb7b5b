package matrix.mobile.vcs.git

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.gradle.api.DefaultTask
import java.io.File
import java.util.ArrayList

open class GitCommit : DefaultTask() {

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
         * commits all the changes of tracked files to the repository
         *
         * @param destPath destination path to local git repository
         * @param message commit message
         */
        fun commitAll(destPath: String, message: String){
            /** Now use the command to commit with message all changes of tracked files  */
            val git = getGitObj(destPath)
            val commitCommand = git.commit().setMessage(message).setAll(true)
            try {
                // With setAll(true), changes to tracked files are staged before committing, but
                // untracked files are left out.
                commitCommand.call()
            } catch (e: GitAPIException) {
                e.printStackTrace()
                // The stack trace is printed and the error is rethrown, so the caller still sees
                // the failure.
                throw e
            } finally {
                git.close()
            }
        }

        /**
         * commits the files or full path of the files from the staging area to the repository
         *
         * @param destPath destination path to local git repository
         * @param message commit message
         * @param files list of file name or full path of committed files
         */
        @Throws(GitAPIException::class)
        fun commitFiles(destPath: String, message: String, files: ArrayList<String>) {
            /** Now use the command to commit with message files specified by [files] argument */
            val git = getGitObj(destPath)
            val commitCommand = git.commit().setMessage(message)
            files.forEach {
                // Each path is made relative to the repository first, as in GitAdd.addFiles:
                // "/repo/a.txt" with destPath "/repo" becomes "a.txt".
                commitCommand.setOnly(it.removePrefix(destPath).removePrefix(File.separator))
            }
            try {
                // Only the listed paths are committed; other staged changes stay in the index.
                commitCommand.call()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            } finally {
                git.close()
            }
        }

    }

}
