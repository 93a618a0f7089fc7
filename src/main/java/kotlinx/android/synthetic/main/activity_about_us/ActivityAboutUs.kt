// Stand-in for the kotlinx.android.synthetic view properties of this layout (the compiler plugin is gone).
package kotlinx.android.synthetic.main.activity_about_us

val android.app.Activity.toolbar_title: android.widget.TextView get() = findViewById(me.obnonia.rk.R.id.toolbar_title)
val android.app.Activity.aboutus_version: android.widget.TextView get() = findViewById(me.obnonia.rk.R.id.aboutus_version)
val android.app.Activity.toolbar_subtitle_img: android.widget.ImageView get() = findViewById(me.obnonia.rk.R.id.toolbar_subtitle_img)
