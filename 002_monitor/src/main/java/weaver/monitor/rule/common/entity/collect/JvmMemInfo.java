/*
 * Holds one row of the JVM_MEM_INFO table as a mutable bean that MyBatis-Plus reads and writes
 * through its annotations: @TableName binds the class to the table, and each @TableField binds a
 * field to a column whose name differs from the field name. Every field is a nullable wrapper, so
 * an unset value stays null rather than zero. Value equality, hashing and the string form all
 * cover the same nineteen fields in declaration order, so two rows with identical content compare
 * equal and hash alike.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

@TableName("JVM_MEM_INFO")
public class JvmMemInfo {
    private Long id;
    /**
     * Java field names do not follow the column names, so each column is bound explicitly;
     * renaming a field keeps the mapping, but editing an annotation value changes which column is
     * read and written.
     */
    @TableField("INFO_TIME")
    private Date infoTime;
    @TableField("SC")
    private Long scommitted;
    @TableField("SU")
    private Long sused;
    @TableField("EC")
    private Long ecommitted;
    @TableField("EU")
    private Long eused;
    @TableField("OC")
    private Long ocommitted;
    @TableField("OU")
    private Long oused;
    @TableField("PC")
    private Long pcommitted;
    @TableField("PU")
    private Long pused;
    @TableField("YGC")
    private Long ygc;
    @TableField("YGCT")
    private Long ygct;
    @TableField("FGC")
    private Long fgc;
    @TableField("FGCT")
    private Long fgct;
    @TableField("GCT")
    private Long gct;
    /**
     * Integer rather than Long, unlike the counters around it; the setter and constructor take
     * Integer, so callers must pass that type.
     */
    @TableField("CTYPE")
    private Integer ctype;
    @TableField("MC")
    private Long mc;
    @TableField("MU")
    private Long mu;
    /**
     * Compared last in equals, so this check supplies the method's final return value once every
     * earlier field has matched.
     */
    @TableField("SERVERID")
    private String serverId;

    /**
     * equals, hashCode and toString read fields through these getters rather than directly, so a
     * subclass that overrides a getter changes all three.
     */
    public Long getId() {
        return this.id;
    }

    public Date getInfoTime() {
        return this.infoTime;
    }

    public Long getScommitted() {
        return this.scommitted;
    }

    public Long getSused() {
        return this.sused;
    }

    public Long getEcommitted() {
        return this.ecommitted;
    }

    public Long getEused() {
        return this.eused;
    }

    public Long getOcommitted() {
        return this.ocommitted;
    }

    public Long getOused() {
        return this.oused;
    }

    public Long getPcommitted() {
        return this.pcommitted;
    }

    public Long getPused() {
        return this.pused;
    }

    public Long getYgc() {
        return this.ygc;
    }

    public Long getYgct() {
        return this.ygct;
    }

    public Long getFgc() {
        return this.fgc;
    }

    public Long getFgct() {
        return this.fgct;
    }

    public Long getGct() {
        return this.gct;
    }

    public Integer getCtype() {
        return this.ctype;
    }

    public Long getMc() {
        return this.mc;
    }

    public Long getMu() {
        return this.mu;
    }

    public String getServerId() {
        return this.serverId;
    }

    /**
     * Setters store the given reference with no checks; null is accepted, and equals and hashCode
     * treat it as a value of its own.
     */
    public void setId(final Long id) {
        this.id = id;
    }

    public void setInfoTime(final Date infoTime) {
        this.infoTime = infoTime;
    }

    public void setScommitted(final Long scommitted) {
        this.scommitted = scommitted;
    }

    public void setSused(final Long sused) {
        this.sused = sused;
    }

    public void setEcommitted(final Long ecommitted) {
        this.ecommitted = ecommitted;
    }

    public void setEused(final Long eused) {
        this.eused = eused;
    }

    public void setOcommitted(final Long ocommitted) {
        this.ocommitted = ocommitted;
    }

    public void setOused(final Long oused) {
        this.oused = oused;
    }

    public void setPcommitted(final Long pcommitted) {
        this.pcommitted = pcommitted;
    }

    public void setPused(final Long pused) {
        this.pused = pused;
    }

    public void setYgc(final Long ygc) {
        this.ygc = ygc;
    }

    public void setYgct(final Long ygct) {
        this.ygct = ygct;
    }

    public void setFgc(final Long fgc) {
        this.fgc = fgc;
    }

    public void setFgct(final Long fgct) {
        this.fgct = fgct;
    }

    public void setGct(final Long gct) {
        this.gct = gct;
    }

    public void setCtype(final Integer ctype) {
        this.ctype = ctype;
    }

    public void setMc(final Long mc) {
        this.mc = mc;
    }

    public void setMu(final Long mu) {
        this.mu = mu;
    }

    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    /**
     * Compares field by field in declaration order and returns false at the first mismatch, so
     * later fields are never read once one differs.
     */
    @Override
    public boolean equals(final Object o) {
        // Identity short-cut: an object always equals itself, whatever its fields hold.
        if (o == this)
            return true;
        // instanceof is false for null, so a null argument returns false here without a
        // NullPointerException.
        if (!(o instanceof JvmMemInfo))
            return false;
        final JvmMemInfo other = (JvmMemInfo) o;
        // Asks the other object whether it accepts this one, so a subclass that narrows canEqual
        // to its own type makes the comparison fail in both directions and keeps equals symmetric.
        if (!other.canEqual((Object) this))
            return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Each labelled block breaks out to the next field when both values are null or equal;
        // otherwise it falls through to return false. Example: id null on both sides breaks on; id
        // 5 against null reaches the return.
        checkId:{
            if (this$id == null) {
                if (other$id == null)
                    break checkId;
            }
            else if (this$id.equals(other$id))
                break checkId;
            return false;
        }
        // Date.equals compares millisecond instants, so two separate Date objects for the same
        // moment count as equal.
        final Object this$infoTime = this.getInfoTime();
        final Object other$infoTime = other.getInfoTime();
        checkInfoTime:{
            if (this$infoTime == null) {
                if (other$infoTime == null)
                    break checkInfoTime;
            }
            else if (this$infoTime.equals(other$infoTime))
                break checkInfoTime;
            return false;
        }
        final Object this$scommitted = this.getScommitted();
        final Object other$scommitted = other.getScommitted();
        checkScommitted:{
            if (this$scommitted == null) {
                if (other$scommitted == null)
                    break checkScommitted;
            }
            else if (this$scommitted.equals(other$scommitted))
                break checkScommitted;
            return false;
        }
        final Object this$sused = this.getSused();
        final Object other$sused = other.getSused();
        checkSused:{
            if (this$sused == null) {
                if (other$sused == null)
                    break checkSused;
            }
            else if (this$sused.equals(other$sused))
                break checkSused;
            return false;
        }
        final Object this$ecommitted = this.getEcommitted();
        final Object other$ecommitted = other.getEcommitted();
        checkEcommitted:{
            if (this$ecommitted == null) {
                if (other$ecommitted == null)
                    break checkEcommitted;
            }
            else if (this$ecommitted.equals(other$ecommitted))
                break checkEcommitted;
            return false;
        }
        final Object this$eused = this.getEused();
        final Object other$eused = other.getEused();
        checkEused:{
            if (this$eused == null) {
                if (other$eused == null)
                    break checkEused;
            }
            else if (this$eused.equals(other$eused))
                break checkEused;
            return false;
        }
        final Object this$ocommitted = this.getOcommitted();
        final Object other$ocommitted = other.getOcommitted();
        checkOcommitted:{
            if (this$ocommitted == null) {
                if (other$ocommitted == null)
                    break checkOcommitted;
            }
            else if (this$ocommitted.equals(other$ocommitted))
                break checkOcommitted;
            return false;
        }
        final Object this$oused = this.getOused();
        final Object other$oused = other.getOused();
        checkOused:{
            if (this$oused == null) {
                if (other$oused == null)
                    break checkOused;
            }
            else if (this$oused.equals(other$oused))
                break checkOused;
            return false;
        }
        final Object this$pcommitted = this.getPcommitted();
        final Object other$pcommitted = other.getPcommitted();
        checkPcommitted:{
            if (this$pcommitted == null) {
                if (other$pcommitted == null)
                    break checkPcommitted;
            }
            else if (this$pcommitted.equals(other$pcommitted))
                break checkPcommitted;
            return false;
        }
        final Object this$pused = this.getPused();
        final Object other$pused = other.getPused();
        checkPused:{
            if (this$pused == null) {
                if (other$pused == null)
                    break checkPused;
            }
            else if (this$pused.equals(other$pused))
                break checkPused;
            return false;
        }
        final Object this$ygc = this.getYgc();
        final Object other$ygc = other.getYgc();
        checkYgc:{
            if (this$ygc == null) {
                if (other$ygc == null)
                    break checkYgc;
            }
            else if (this$ygc.equals(other$ygc))
                break checkYgc;
            return false;
        }
        final Object this$ygct = this.getYgct();
        final Object other$ygct = other.getYgct();
        checkYgct:{
            if (this$ygct == null) {
                if (other$ygct == null)
                    break checkYgct;
            }
            else if (this$ygct.equals(other$ygct))
                break checkYgct;
            return false;
        }
        final Object this$fgc = this.getFgc();
        final Object other$fgc = other.getFgc();
        checkFgc:{
            if (this$fgc == null) {
                if (other$fgc == null)
                    break checkFgc;
            }
            else if (this$fgc.equals(other$fgc))
                break checkFgc;
            return false;
        }
        final Object this$fgct = this.getFgct();
        final Object other$fgct = other.getFgct();
        checkFgct:{
            if (this$fgct == null) {
                if (other$fgct == null)
                    break checkFgct;
            }
            else if (this$fgct.equals(other$fgct))
                break checkFgct;
            return false;
        }
        final Object this$gct = this.getGct();
        final Object other$gct = other.getGct();
        checkGct:{
            if (this$gct == null) {
                if (other$gct == null)
                    break checkGct;
            }
            else if (this$gct.equals(other$gct))
                break checkGct;
            return false;
        }
        // Both values come from the same Integer field, so Integer.equals compares like types
        // here.
        final Object this$ctype = this.getCtype();
        final Object other$ctype = other.getCtype();
        checkCtype:{
            if (this$ctype == null) {
                if (other$ctype == null)
                    break checkCtype;
            }
            else if (this$ctype.equals(other$ctype))
                break checkCtype;
            return false;
        }
        final Object this$mc = this.getMc();
        final Object other$mc = other.getMc();
        checkMc:{
            if (this$mc == null) {
                if (other$mc == null)
                    break checkMc;
            }
            else if (this$mc.equals(other$mc))
                break checkMc;
            return false;
        }
        final Object this$mu = this.getMu();
        final Object other$mu = other.getMu();
        checkMu:{
            if (this$mu == null) {
                if (other$mu == null)
                    break checkMu;
            }
            else if (this$mu.equals(other$mu))
                break checkMu;
            return false;
        }
        // The last field returns directly instead of breaking, so true is reached only when all
        // nineteen fields have matched.
        final Object this$serverId = this.getServerId();
        final Object other$serverId = other.getServerId();
        if (this$serverId == null) {
            if (other$serverId == null)
                return true;
        }
        else if (this$serverId.equals(other$serverId))
            return true;
        return false;
    }

    /**
     * Hook used by equals; subclasses can override it to refuse equality with plain instances of
     * this class.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof JvmMemInfo;
    }

    /**
     * Folds the same nineteen fields that equals compares, in the same order, so equal objects
     * always produce equal hash codes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // A null field contributes the constant 43. Example: id 5 gives 1*59+5 = 64; a null id
        // gives 1*59+43 = 102. The int arithmetic wraps silently on overflow, which is harmless
        // for a hash.
        result = result * PRIME + (($id == null) ? 43 : $id.hashCode());
        final Object $infoTime = this.getInfoTime();
        result = result * PRIME + (($infoTime == null) ? 43 : $infoTime.hashCode());
        final Object $scommitted = this.getScommitted();
        result = result * PRIME + (($scommitted == null) ? 43 : $scommitted.hashCode());
        final Object $sused = this.getSused();
        result = result * PRIME + (($sused == null) ? 43 : $sused.hashCode());
        final Object $ecommitted = this.getEcommitted();
        result = result * PRIME + (($ecommitted == null) ? 43 : $ecommitted.hashCode());
        final Object $eused = this.getEused();
        result = result * PRIME + (($eused == null) ? 43 : $eused.hashCode());
        final Object $ocommitted = this.getOcommitted();
        result = result * PRIME + (($ocommitted == null) ? 43 : $ocommitted.hashCode());
        final Object $oused = this.getOused();
        result = result * PRIME + (($oused == null) ? 43 : $oused.hashCode());
        final Object $pcommitted = this.getPcommitted();
        result = result * PRIME + (($pcommitted == null) ? 43 : $pcommitted.hashCode());
        final Object $pused = this.getPused();
        result = result * PRIME + (($pused == null) ? 43 : $pused.hashCode());
        final Object $ygc = this.getYgc();
        result = result * PRIME + (($ygc == null) ? 43 : $ygc.hashCode());
        final Object $ygct = this.getYgct();
        result = result * PRIME + (($ygct == null) ? 43 : $ygct.hashCode());
        final Object $fgc = this.getFgc();
        result = result * PRIME + (($fgc == null) ? 43 : $fgc.hashCode());
        final Object $fgct = this.getFgct();
        result = result * PRIME + (($fgct == null) ? 43 : $fgct.hashCode());
        final Object $gct = this.getGct();
        result = result * PRIME + (($gct == null) ? 43 : $gct.hashCode());
        final Object $ctype = this.getCtype();
        result = result * PRIME + (($ctype == null) ? 43 : $ctype.hashCode());
        final Object $mc = this.getMc();
        result = result * PRIME + (($mc == null) ? 43 : $mc.hashCode());
        final Object $mu = this.getMu();
        result = result * PRIME + (($mu == null) ? 43 : $mu.hashCode());
        final Object $serverId = this.getServerId();
        result = result * PRIME + (($serverId == null) ? 43 : $serverId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and the Date prints in Date.toString form, so the
        // output is for logs rather than for parsing.
        return "JvmMemInfo(id=" + this.getId() + ", infoTime=" + this.getInfoTime() + ", scommitted=" + this.getScommitted() + ", sused=" + this.getSused() + ", ecommitted=" + this.getEcommitted() + ", eused=" + this.getEused() + ", ocommitted=" + this.getOcommitted() + ", oused=" + this.getOused() + ", pcommitted=" + this.getPcommitted() + ", pused=" + this.getPused() + ", ygc=" + this.getYgc() + ", ygct=" + this.getYgct() + ", fgc=" + this.getFgc() + ", fgct=" + this.getFgct() + ", gct=" + this.getGct() + ", ctype=" + this.getCtype() + ", mc=" + this.getMc() + ", mu=" + this.getMu() + ", serverId=" + this.getServerId() + ")";
    }

    /**
     * Arguments are positional and follow field declaration order; swapping two Long arguments
     * still compiles but stores the values in the wrong fields.
     */
    public JvmMemInfo(final Long id, final Date infoTime, final Long scommitted, final Long sused, final Long ecommitted, final Long eused, final Long ocommitted, final Long oused, final Long pcommitted, final Long pused, final Long ygc, final Long ygct, final Long fgc, final Long fgct, final Long gct, final Integer ctype, final Long mc, final Long mu, final String serverId) {
        this.id = id;
        this.infoTime = infoTime;
        this.scommitted = scommitted;
        this.sused = sused;
        this.ecommitted = ecommitted;
        this.eused = eused;
        this.ocommitted = ocommitted;
        this.oused = oused;
        this.pcommitted = pcommitted;
        this.pused = pused;
        this.ygc = ygc;
        this.ygct = ygct;
        this.fgc = fgc;
        this.fgct = fgct;
        this.gct = gct;
        this.ctype = ctype;
        this.mc = mc;
        this.mu = mu;
        this.serverId = serverId;
    }

    /**
     * Declaring the all-arguments constructor removes Java's implicit no-argument one, so it is
     * written out for code that builds an empty bean and fills it through the setters.
     */
    public JvmMemInfo() {
    }
}
