package us.syroria.mojo.eclipselink;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The test persistence unit's entity.
 */
@Entity
public class Widget {

    /**
     * The key.
     */
    @Id
    private long id;
}
