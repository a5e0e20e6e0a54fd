/*
 * Drug picker screen: onCreate reads the ids from the launching intent and hands the drug to
 * preselect to the embedded PenChoiceFragment. It then asks PenChoiceViewModel for the matching
 * drugs. On validation it returns the selected drug's id under drugId with RESULT_OK;
 * EditInjectionActivity reads that key.
 */
package com.dortaria.mallya.view.injection

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.dortaria.mallya.R
import com.dortaria.mallya.view.base.DortariaActivity
import com.dortaria.mallya.view.penchoice.PenChoiceFragment
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.penchoice.PenChoiceViewModel

class InjectionPenChoiceActivity : DortariaActivity<PenChoiceViewModel>() {

    private lateinit var penChoiceFragment: PenChoiceFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_injection_pen_choice)

        val deviceIdA = intent.getStringExtra("deviceIdA")
        val deviceIdB = intent.getStringExtra("deviceIdB")
        val drugId = intent.getStringExtra("drugId")
        val backTitle = intent.getStringExtra("backTitle")
        val penModelId = intent.getStringExtra("penModelId")

        appBarBackTitle = backTitle
        appBarTitle = this.resources.getString(R.string.penChoice_titleLabel)
        setUpAppBar()

        // The fragment comes from the layout, so it must be looked up after setContentView.
        penChoiceFragment = supportFragmentManager.findFragmentById(R.id.penChoiceFragment) as PenChoiceFragment
        val bundle = Bundle()
        bundle.putString("idDrugToSelect", drugId)
        penChoiceFragment.arguments = bundle

        loadDrug(deviceIdA, deviceIdB, penModelId)

        findViewById<Button>(R.id.validateButtonAddInjectionPenChoice).setSafeClickListener(
            ::onClickOnValidatePenChoiceButton
        )
    }

    /**
     * Device ids take priority over the pen model. With both ids, both are used; with one, only
     * that one is used. The pen model is consulted only when both are null, and all drugs load
     * when it is null too. Example: EditInjectionActivity sends no device ids but does send a pen
     * model id, so loadDrugByPenModelId runs.
     */
    private fun loadDrug(easylogIdA: String?, easylogIdB: String?, penModel: String?) {
        if (easylogIdA != null && easylogIdB != null) {
            viewModel.loadDrugsWithTwoEasylogId(easylogIdA, easylogIdB)
        } else if (easylogIdA != null && easylogIdB == null) {
            viewModel.loadDrugWithEasylogId(easylogIdA)
        } else if (easylogIdA == null && easylogIdB != null) {
            viewModel.loadDrugWithEasylogId(easylogIdB)
        } else {
            if (penModel == null) {
                viewModel.loadAllDrugs()
            } else {
                viewModel.loadDrugByPenModelId(penModel)
            }
        }
    }

    /**
     * With no selected position, nothing happens and the screen stays open. The returned id is
     * null if the view model has no drug at that position.
     */
    internal fun onClickOnValidatePenChoiceButton(v: View) {
        if (v.id == R.id.validateButtonAddInjectionPenChoice) {
            penChoiceFragment.getSelectedPosition()?.let {
                val intent = Intent()
                intent.putExtra("drugId", viewModel.getDrugByPosition(it)?.drugPk)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }
}
