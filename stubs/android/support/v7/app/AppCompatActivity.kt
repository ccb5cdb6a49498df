// Stand-in for the support library's AppCompatActivity (android.support.v7), which the older
// screens extend: it hands on to androidx's.
package android.support.v7.app

open class AppCompatActivity : androidx.appcompat.app.AppCompatActivity()
