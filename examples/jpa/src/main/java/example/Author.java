package example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * An author of books.
 */
@Entity
public class Author {

    /**
     * The key.
     */
    @Id
    private long id;

    /**
     * The author's name.
     */
    private String name;
}
