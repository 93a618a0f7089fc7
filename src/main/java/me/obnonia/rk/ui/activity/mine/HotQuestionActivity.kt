/*
 * Shows a fixed list of frequently asked questions and their answers in a RecyclerView. initData
 * builds the list with getListOfHotQuestion and passes it to HotQuestionAdapter with the item
 * layout. It then registers a click callback that changes the container's bottom padding only when
 * the last entry is tapped. start opens the screen from any Context.
 */
package me.obnonia.rk.ui.activity.mine

import android.content.Context
import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_hot_question.*

import me.obnonia.rk.R
import me.obnonia.rk.adapter.HotQuestionAdapter
import me.obnonia.rk.base.BaseActivity
import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.bean.engbeans.HotQuestion
import me.obnonia.rk.ui.GlobalViewModel

class HotQuestionActivity : BaseActivity() {

    lateinit var adapter: HotQuestionAdapter
    lateinit var viewModel: GlobalViewModel
    lateinit var linearLayoutManager: LinearLayoutManager

    override fun initData() {
        viewModel = BaseApplication.getInstance().globalViewModel

        toolbar_title.text = "热门问题"

        val listOfTitle = getListOfHotQuestion()

        linearLayoutManager = LinearLayoutManager(this)

        // The adapter gets the same list whose size the click callback uses to find the last row,
        // so both must refer to one list.
        adapter = HotQuestionAdapter(
            questions,
            listOfTitle,
            R.layout.item_hot_question
        )

        // Adjust bottom padding when the last item is expanded or collapsed
        adapter.setOnItemClickOperator { position, hotQuestion ->
            if (position == listOfTitle.size - 1) {
                // Only the last entry reaches this check, which is position 3 of the current four.
                // An expanded entry clears the padding, and a collapsed one gets 17 pixels below
                // it.
                if (hotQuestion.isExpanded) {
                    hot_question_relativelayout.setPadding(0, 0, 0, 0)
                } else {
                    hot_question_relativelayout.setPadding(0, 0, 0, 17)
                }
            }
        }

        questions.layoutManager = linearLayoutManager
        questions.adapter = adapter

        toolbar_subtitle_img.setOnClickListener { finish() }
    }

    /**
     * Builds a new hard-coded list of title and answer pairs on every call. The last answer embeds
     * line breaks and indentation so it shows as a numbered list.
     */
    fun getListOfHotQuestion(): List<HotQuestion>{
        return listOf(
            HotQuestion("如何查看题目解析","全部题目解析免费查看，可以在刷题页面打开背题模式，即可看到正确答案及试题解析。"),
            HotQuestion("模拟考试评分问题", "APP仅对选择题等客观题进行对错判分，由于简答论述等主观题没有标准答案，填写后或手动切换下一题后会默认回答正确。具体请看本题的答案参考或试题解析。"),
            HotQuestion("多选题、不定项选择题怎么看到答案解析？", "多选题和不定向选择题，需要在作答后，手动点击右下角【下一题】按钮，这时可以在此题下方【试题解析】中看到，你的答案和正确答案以及具体解析。"),
                    HotQuestion("手机验证码无法登录/收不到验证码", "在手机号输入正确的情况下无法收到验证码有以下几种情况：\n" +
                "    1.当手机,网络信号较差时，收发短信可能存在延迟，可能需稍等一会\n" +
                "    2.确认手机中是否开启短信拦截功能，可能短信验证码被拦截了，可查看拦截短信或垃圾短信\n" +
                "    3.当天产品手机号多次发送验证码超过上限次数\n" +
                "  若不属于这3种情况，可联系老师解决，值班老师QQ号：1234567890，添加老师时请备注APP名称"))
    }

    fun setDataList(listOfTitle: List<HotQuestion>,
                            mapOfChild: HashMap<String, String>){

    }


    override fun getLayoutId(): Int {
        return R.layout.activity_hot_question
    }

    companion object instance {
        fun start(context: Context) {
            context.startActivity(Intent(context, HotQuestionActivity::class.java))
        }
    }

}
