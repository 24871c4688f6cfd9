/*
 * A channel seeded before start must accept logins with no interop Create sent for it.
 */
package talnevo

import org.junit.Test

import talnevo.TestProgram.alice
import talnevo.TestProgram.general
import talnevo.TestProgram.login

class MainTest {
  @Test
  fun recoveredChannelTakesLoginsWithoutInterop() {
    TestProgram.start()
    login(general.id, alice).close()
  }
}
