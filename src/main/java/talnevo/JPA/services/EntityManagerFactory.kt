package talnevo.JPA.services

import javax.persistence.EntityManager
import javax.persistence.Persistence

object EntityManagerFactory {
  // System properties override the persistence unit's settings (the tests use their own database)
  private val factory = Persistence.createEntityManagerFactory("talnevo", System.getProperties())

  fun create(): EntityManager = factory.createEntityManager()
}
