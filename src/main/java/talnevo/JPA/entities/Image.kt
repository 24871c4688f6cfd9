package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id

/**
 * A user's picture, set by the web application
 */
@Entity
data class Image(@Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Int = 0,
                 var url: String)
