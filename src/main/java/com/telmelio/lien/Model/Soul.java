package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Collections;
import java.util.List;

/**
 * Bot persona owned by a user. Interaction and Spontaneous rows point to it through their "soul"
 * column.
 */
@Table(name = "souls")
public class Soul extends Model {
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public User user;

    // interactions belonging to this soul
    public List<Interaction> interactions() {
        return getMany(Interaction.class, "soul");
    }

    // spontaneous messages belonging to this soul
    public List<Spontaneous> spontaneous() {
        return getMany(Spontaneous.class, "soul");
    }

    /**
     * get the response message to the trigger message
     *
     * @param trigger trigger word
     * @return  response message
     */
    public String getRandomResponse(String trigger) {
        // Interactions are tried in query order. Randomness applies only to the response chosen
        // within one interaction.
        for (Interaction interaction : this.interactions()) {
            String message = interaction.getRandomResponseWord(trigger);
            if (message != null) {
                return message;
            }
        }

        return null;
    }

    /**
     * Returns a random message, or null when the soul has none. The loop returns on its first
     * element.
     */
    public String getRandomSpontaneous() {
        List<Spontaneous> spontaneous = this.spontaneous();
        Collections.shuffle(spontaneous);
        for (Spontaneous sp : spontaneous) {
            return sp.message;
        }

        return null;
    }
}
