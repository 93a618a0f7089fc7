// Stand-in for the kotlinx.android.synthetic view properties of this layout (the compiler plugin is gone).
package kotlinx.android.synthetic.main.activity_mock_record

/**
 * Every access calls findViewById again and nothing is cached. Since the declared types are
 * non-null, an id missing from the current layout throws on access.
 */
val android.app.Activity.toolbar_title: android.widget.TextView get() = findViewById(me.obnonia.rk.R.id.toolbar_title)
val android.app.Activity.mock_record_list: androidx.recyclerview.widget.RecyclerView get() = findViewById(me.obnonia.rk.R.id.mock_record_list)
/**
 * findViewById's generic result is cast to SmartRefreshLayout, so a view of another class under
 * this id fails with ClassCastException on access.
 */
val android.app.Activity.mock_record_refresh: com.scwang.smart.refresh.layout.SmartRefreshLayout get() = findViewById(me.obnonia.rk.R.id.mock_record_refresh)
val android.app.Activity.mock_record_nodata: android.widget.TextView get() = findViewById(me.obnonia.rk.R.id.mock_record_nodata)
val android.app.Activity.toolbar_subtitle_img: android.widget.ImageView get() = findViewById(me.obnonia.rk.R.id.toolbar_subtitle_img)
