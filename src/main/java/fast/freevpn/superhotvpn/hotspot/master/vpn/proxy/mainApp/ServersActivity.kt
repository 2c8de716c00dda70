/*
 * Shows the servers in a flat ListView in which category headers and server rows are mixed. Each
 * row keeps its index in AppConfig.allServers order, so select stores the same index that
 * selectedIndex later reads. Header rows carry -1 and ignore taps.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.AppConfig

/** Lists the config's servers by category; a pick selects that server and returns RESULT_OK. */
class ServersActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appConfig = AppConfig.getInstance(this)
        // Each row is a category's name or one of its servers, kept with its index among all servers.
        val rows = mutableListOf<Pair<String, Int>>()
        var index = 0
        for (category in appConfig.parsedServers().categories) {
            rows.add(category.name to -1)
            // index counts only servers, so one category with two servers gives the rows
            // header(-1), 0 and 1.
            for (server in category.servers) rows.add("    ${server.label}  ${server.ping} ms" to index++)
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows.map { it.first })
        list.setOnItemClickListener { _, _, position, _ ->
            val picked = rows[position].second
            // Tapping a header does nothing and the screen stays open.
            if (picked >= 0) {
                appConfig.select(picked)
                setResult(RESULT_OK)
                finish()
            }
        }
        setContentView(list)
    }
}
