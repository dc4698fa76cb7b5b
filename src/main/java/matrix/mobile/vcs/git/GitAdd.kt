package matrix.mobile.vcs.git

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.GitAPIException
import org.gradle.api.DefaultTask
import java.io.File
import java.util.ArrayList

open class GitAdd : DefaultTask() {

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
         * adds all the untracked files and changes to the staging area from the repository
         *
         * @param destPath destination path to local git repository
         */
        @Throws(GitAPIException::class, Exception::class)
        fun addAll(destPath: String) {
            try {
                /** Use the add command to add each file to the index  */
                getGitObj(destPath).use { git ->
                    val addCommand = git.add()
                    // The pattern "." stages every file in the working tree, new and modified alike.
                    addCommand.addFilepattern(".").call()
                }

            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                // The error is rethrown after printing so the caller still sees the failure.
                throw e
            } catch (e: Exception) {
                println(e.message)
                println(e.cause)
                throw e
            }
        }

        /**
         * adds committed file to the staging area from the repository
         *
         * @param destPath destination path to local git repository
         * @param file name of the file or full path of file
         */
        @Throws(GitAPIException::class, Exception::class)
        fun addFile(destPath: String, file: String) {
            try {
                /** Use the add command to add each file to the index  */
                getGitObj(destPath).use { git ->
                    val addCommand = git.add()
                    // The pattern is passed as given, so a full path only matches if it is already
                    // relative to the repository.
                    addCommand.addFilepattern(file).call()
                }

            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            } catch (e: Exception) {
                println(e.message)
                println(e.cause)
                throw e
            }
        }

        /**
         * adds committed files or full path of committed files to the staging area from the repository
         *
         * @param destPath destination path to local git repository
         * @param files list of file name or full path of committed files
         */
        fun addFiles(destPath: String, files: ArrayList<String>) {
            /** Use the add command to add each file to the index  */
            val git = getGitObj(destPath)
            val addCommand = git.add()
            files.forEach {
                // Patterns are made relative to the repository: "/repo/app/a.txt" with destPath
                // "/repo" becomes "app/a.txt".
                addCommand.addFilepattern(it.removePrefix(destPath).removePrefix(File.separator))
            }
            try {
                // As in addAll and addFile, failures are printed and rethrown, so the caller
                // does not go on to commit.
                addCommand.call()
            } catch (e: GitAPIException) {
                println(e.message)
                println(e.cause)
                throw e
            } catch (e: Exception) {
                println(e.message)
                println(e.cause)
                throw e
            } finally {
                git.close()
            }
        }
    }

}
