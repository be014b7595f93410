package example;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A book, written by one author.
 */
@Entity
public class Book {

    /**
     * The key.
     */
    @Id
    private long id;

    /**
     * The title.
     */
    private String title;

    /**
     * Who wrote it.
     */
    @ManyToOne
    private Author author;
}
