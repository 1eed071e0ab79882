package com.brivaren.scanner

import org.junit.Test

class StartTest : AppTest() {
    @Test fun startShowsHome() {
        launch()
        waitFor("আমার ডকুমেন্ট (0)")
        waitFor("স্ক্যান করুন")
    }
}
