// Stand-in for the kotlinx.android.synthetic view properties of this layout (the compiler plugin is gone).
package kotlinx.android.synthetic.main.activity_select_subject

val android.app.Activity.select_subject: androidx.recyclerview.widget.RecyclerView get() = findViewById(me.obnonia.rk.R.id.select_subject)
