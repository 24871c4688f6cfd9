package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
  /**
   * @return The user whose API key is the token, null if none
   */
  fun checkToken(token: String): User? =
    EntityManagerFactory.create()
      .createQuery("SELECT u FROM User u WHERE u.apikey = :token", User::class.java)
      .setParameter("token", token)
      .resultList
      .firstOrNull()
}
