/*
 * Shows a promotional premium page whose trial button opens PracticeActivity on N5, page 1, with a
 * randomly picked exercise. Two nested random rolls first pick the word category and then, for
 * kanji and vocabulary, the question mode, and the results are passed as string extras.
 */
package com.privivik.japanese.fragment.premium

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.privivik.japanese.R
import com.privivik.japanese.activity.practice.PracticeActivity
import kotlin.random.Random

class PremiumEx6Fragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_premium_ex6, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnTrial = requireView().findViewById<AppCompatButton>(R.id.btnTrial)
        btnTrial.setOnClickListener {
            val i = Intent(context, PracticeActivity::class.java)
            i.putExtra("level","N5")
            i.putExtra("page",1)
            // nextInt(0,3) yields 0, 1 or 2: 1 picks kanji, 2 picks grammar, and 0 falls to else
            // for vocabulary, so each category has a one-in-three chance.
            when(Random.nextInt(0,3)){
                1->{
                    i.putExtra("typeWord","kanji")
                    // A second roll picks the kanji mode: 1 gives kun, 2 gives on, 0 gives mean,
                    // so each mode comes up with probability 1/9 overall.
                    when(Random.nextInt(0,3)){
                        1->{
                            i.putExtra("typePickWord","kun")
                        }
                      2->{
                          i.putExtra("typePickWord","on")
                      }
                        else->{
                            i.putExtra("typePickWord","mean")
                        }
                    }
                }
                2->{
                    i.putExtra("typeWord","grammar")
                    // Grammar has no inner roll and always uses select.
                    i.putExtra("typePickWord","select")
                }
                else->{
                    i.putExtra("typeWord","vocabulary")
                    // For vocabulary, 1 gives select, 2 gives write and 0 gives listen.
                    when(Random.nextInt(0,3)){
                        1->{
                            i.putExtra("typePickWord","select")
                        }
                        2->{
                            i.putExtra("typePickWord","write")
                        }
                        else->{
                            i.putExtra("typePickWord","listen")
                        }
                    }
                }
            }
            // Every click rolls again, so repeated taps can open different exercise types.
            startActivity(i)
        }
    }

}
