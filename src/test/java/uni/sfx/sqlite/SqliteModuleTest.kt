/*
 * Checks the SQLite module against a real database file: opening, running and selecting,
 * transactions, closing, and the failure messages. The ok and fail callbacks collect their
 * arguments in separate lists, so each test can check both the successes and the failures in
 * order. Every call names the database "orders"; select reads its rows back as the last success
 * answer.
 */
package uni.sfx.sqlite

import com.alibaba.fastjson.JSONArray
import example.startHost
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqliteModuleTest {
    private val activity = startHost()
    private val module = SqliteModule().apply { mUniSDKInstance = UniSDKInstance(activity) }
    private val answers = mutableListOf<Any?>()
    private val failures = mutableListOf<Any?>()
    private val ok = UniJSCallback { answers += it }
    private val fail = UniJSCallback { failures += it }
    /**
     * Every successful open, execute, transaction or close answers with just code 0.
     */
    private val done = mapOf("code" to 0)

    private fun execute(vararg sqls: String) = module.executeSql("orders", JSONArray(sqls.toList()), ok, fail)

    private fun select(sql: String): Any? {
        module.selectSql("orders", sql, ok, fail)
        // This takes the select's rows off the list, so answers keeps only the plain
        // acknowledgements. If the select failed, this would take an earlier answer instead, or
        // throw on an empty list.
        return answers.removeLast()
    }

    @Test
    fun openExecuteSelectClose() {
        module.openDatabase("orders", ok, fail)
        // The file lives under the app's external files dir, in a "database" folder, named after
        // the database plus ".db".
        assertTrue(File(activity.getExternalFilesDir("database"), "orders.db").exists())
        assertTrue(module.isOpenDatabase("orders"))
        execute("CREATE TABLE item(id INTEGER, name TEXT, price REAL, data BLOB, note TEXT)",
            "INSERT INTO item VALUES(5, 'pen', 1.5, x'01FE03', NULL)", "  ")
        // Numbers come back as Double, so the INTEGER 5 reads 5.0. The BLOB x'01FE03' reads as the
        // text of its signed bytes, where FE is -2. SQL NULL stays null.
        val row = mapOf("id" to 5.0, "name" to "pen", "price" to 1.5, "data" to "[1, -2, 3]", "note" to null)
        assertEquals(listOf(row), select("SELECT * FROM item"))
        module.closeDatabase("orders", ok, fail)
        assertFalse(module.isOpenDatabase("orders"))
        // Three acknowledgements, from open, execute and close. The select's answer was removed,
        // and the blank statement added nothing.
        assertEquals(listOf(done, done, done), answers)
        assertEquals(listOf<Any?>(), failures)
    }

    @Test
    fun transactionsRollBackOrCommitAndDataOutlivesClose() {
        module.openDatabase("orders", ok, fail)
        execute("CREATE TABLE item(id INTEGER)")
        module.transaction("orders", "begin", ok, fail)
        execute("INSERT INTO item VALUES(1)")
        // Rollback drops row 1, so the select finds an empty list.
        module.transaction("orders", "rollback", ok, fail)
        assertEquals(listOf<Any?>(), select("SELECT * FROM item"))
        module.transaction("orders", "begin", ok, fail)
        execute("INSERT INTO item VALUES(2)")
        module.transaction("orders", "commit", ok, fail)
        module.closeDatabase("orders", ok, fail)
        // Reopening after commit shows that row 2 was written to the file, not only held in the
        // connection.
        module.openDatabase("orders", ok, fail)
        assertEquals(listOf(mapOf("id" to 2.0)), select("SELECT * FROM item"))
        assertEquals(listOf<Any?>(), failures)
    }

    @Test
    fun failuresReachFailWithCode1404() {
        // Before the database is open, execute, select and transaction each fail with the not-open
        // message.
        execute("SELECT 1")
        module.selectSql("orders", "SELECT 1", ok, fail)
        module.transaction("orders", "begin", ok, fail)
        module.openDatabase("orders", ok, fail)
        // An execute with no statements fails with its own message, not a SQLite error.
        execute()
        execute("NOT SQL")
        module.transaction("orders", "abort", ok, fail)
        // Every failure carries code -1404. Only the messages differ.
        val messages = failures.map { (it as Map<*, *>).also { f -> assertEquals(-1404, f["code"]) }["message"] as String }
        assertEquals(List(3) { "database 没有打开" } + "没有需要执行的sql", messages.take(4))
        assertTrue(messages[4], messages[4].contains("syntax error"))
        assertEquals("指令不正确,仅支持begin,commit,rollback", messages[5])
        // The only success is the open.
        assertEquals(listOf(done), answers)
    }
}
