// Stand-in for the kotlinx.android.synthetic view properties of this layout (the compiler plugin is gone).
package kotlinx.android.synthetic.main.activity_hot_question

val android.app.Activity.toolbar_title: android.widget.TextView get() = findViewById(me.obnonia.rk.R.id.toolbar_title)
val android.app.Activity.questions: androidx.recyclerview.widget.RecyclerView get() = findViewById(me.obnonia.rk.R.id.questions)
val android.app.Activity.hot_question_relativelayout: android.widget.RelativeLayout get() = findViewById(me.obnonia.rk.R.id.hot_question_relativelayout)
val android.app.Activity.toolbar_subtitle_img: android.widget.ImageView get() = findViewById(me.obnonia.rk.R.id.toolbar_subtitle_img)
