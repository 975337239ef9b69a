/*
 * Display state asking for an app review for one user; equality and hashing depend only on userId.
 */
package app.display

class DisplayAppReview(val userId: Long): DisplayState() {
    override fun equals(other: Any?): Boolean {
        if (other is DisplayAppReview) {
            return this.userId == other.userId
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        return this.userId.hashCode()
    }

    override fun toString(): String {
        return "DisplayAppReview(userId=$userId)"
    }
}
